package kd.bos.logging;

/**
 * Stand-in for the host platform's log factory.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * @param type the class that logs
     * @return its log
     */
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
