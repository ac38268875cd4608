package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the host platform's entry grid: the selected rows of an entry, the first of which
 * is its focused row, and the row and hyperlink listeners.
 */
public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    private int[] selectRows = new int[0];

    /**
     * @param key the entry key
     * @param view the form it is on
     */
    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /**
     * @param rows the rows the user selects
     */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
