package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host platform's log, handing on to java.util.logging.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    /**
     * @param message text to log
     */
    public void info(String message) {
        logger.info(message);
    }

    /**
     * @param error failure to log
     */
    public void error(Throwable error) {
        logger.log(Level.SEVERE, error.getMessage(), error);
    }
}
