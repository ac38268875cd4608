package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform's before-operation event; a cancelled operation does not run.
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    /**
     * @param source the operation
     */
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
