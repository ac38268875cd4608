package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.OperationResult;

/**
 * Stand-in for the host platform's after-operation event.
 */
public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operateKey;

    private final transient OperationResult operationResult;

    /**
     * @param source the operation
     * @param operateKey its key
     * @param operationResult its result
     */
    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
