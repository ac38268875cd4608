package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform's before-F7 event: the list about to open, which a listener may
 * filter or cancel.
 */
public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final transient FormShowParameter formShowParameter;

    private boolean cancel;

    /**
     * @param source the field's control
     * @param row the entry row, or -1 for a header field
     * @param formShowParameter the F7 list
     */
    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
