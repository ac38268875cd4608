package kd.bos.exception;

/**
 * Stand-in for the host platform's business exception; the stand-in views show its message as an
 * error.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message shown to the user
     */
    public KDBizException(String message) {
        super(message);
    }
}
