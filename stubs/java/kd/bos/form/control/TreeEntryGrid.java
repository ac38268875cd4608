package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the host platform's tree entry grid: rows point at their parent row through pid.
 */
public class TreeEntryGrid extends EntryGrid {

    /**
     * @param key the entry key
     * @param view the form it is on
     */
    public TreeEntryGrid(String key, FormView view) {
        super(key, view);
    }
}
