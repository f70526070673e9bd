package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the Kingdee Cosmic platform's Log, handed on to slf4j.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String message, Throwable e) {
        logger.warn(message, e);
    }
}
