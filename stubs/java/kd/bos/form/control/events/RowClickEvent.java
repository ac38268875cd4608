package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform's entry row click.
 */
public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    /**
     * @param source the entry grid
     * @param row the row clicked
     */
    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
