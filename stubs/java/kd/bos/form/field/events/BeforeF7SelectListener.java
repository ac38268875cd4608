package kd.bos.form.field.events;

/**
 * Stand-in for the host platform's before-F7 listener.
 */
public interface BeforeF7SelectListener {

    /**
     * @param e the F7 about to open
     */
    void beforeF7Select(BeforeF7SelectEvent e);
}
