package kd.bos.form;

/**
 * Stand-in for the host platform's show types: how a form opens.
 */
public enum ShowType {
    MainNewTabPage, Modal
}
