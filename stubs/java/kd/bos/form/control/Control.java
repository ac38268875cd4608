package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the host platform's control: a keyed part of a form that listeners can hear.
 */
public class Control {

    private final String key;

    private final FormView view;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    /**
     * @param key control key
     * @param view the form it is on
     */
    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    protected FormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
