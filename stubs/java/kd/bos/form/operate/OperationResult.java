package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's operation result.
 */
public class OperationResult {

    private final boolean success;

    private final List<Object> successPkIds = new ArrayList<>();

    private final String message;

    /**
     * @param success whether the operation ran
     * @param message what it reports
     */
    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the ids of the records the operation ran on
     */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }
}
