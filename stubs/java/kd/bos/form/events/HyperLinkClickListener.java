package kd.bos.form.events;

/**
 * Stand-in for the host platform's hyperlink cell click listener.
 */
public interface HyperLinkClickListener {

    /**
     * @param event the cell clicked
     */
    void hyperLinkClick(HyperLinkClickEvent event);
}
