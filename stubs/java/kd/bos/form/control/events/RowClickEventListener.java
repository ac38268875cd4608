package kd.bos.form.control.events;

/**
 * Stand-in for the host platform's entry row click listener.
 */
public interface RowClickEventListener {

    /**
     * @param evt the row clicked
     */
    void entryRowClick(RowClickEvent evt);
}
