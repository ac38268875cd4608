package kd.bos.orm.query;

/**
 * Stand-in for the host platform's filter compare operators: the two the stand-in query knows.
 */
public final class QCP {

    /** Equal to the value. */
    public static final String equals = "=";

    /** One of the values: a collection or an array. */
    public static final String in = "in";

    private QCP() {
    }
}
