package kd.bos.form;

/**
 * Stand-in for the host platform's message box answers; OK answers as Yes.
 */
public enum MessageBoxResult {
    Yes, No, Cancel
}
