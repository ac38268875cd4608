package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * Stand-in for the host platform's confirm answered event.
 */
public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String callBackId;

    private final MessageBoxResult result;

    /**
     * @param source the view
     * @param callBackId the id of the confirm callback
     * @param result the user's answer
     */
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
