package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform's control click listener.
 */
public interface ClickListener {

    /**
     * @param evt its source is the control clicked
     */
    void click(EventObject evt);
}
