package kd.bos.form.operate;

/**
 * Stand-in for the host platform's operation: its key.
 */
public abstract class AbstractOperate {

    private final String operateKey;

    /**
     * @param operateKey the operation's key
     */
    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
