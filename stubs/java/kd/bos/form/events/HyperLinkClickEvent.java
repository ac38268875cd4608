package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform's hyperlink cell click.
 */
public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final int rowIndex;

    /**
     * @param source the entry grid
     * @param fieldName the field of the cell
     * @param rowIndex the row of the cell
     */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
