package kd.bos.context;

/**
 * Stand-in for the host platform's request context: the current user and org, set by the host.
 */
public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    private long orgId;

    private RequestContext() {
    }

    /**
     * @return the context of the running request
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
