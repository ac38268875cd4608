package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the host platform's label; the view shows the text set.
 */
public class Label extends Control {

    /**
     * @param key control key
     * @param view the form it is on
     */
    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        getView().record("text", getKey() + ": " + text);
    }
}
