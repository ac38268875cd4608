package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform's child form closed event.
 */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;

    private final transient Object returnData;

    /**
     * @param source the parent view
     * @param actionId the id of the close callback
     * @param returnData what the child returned: picked list rows or data
     */
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
