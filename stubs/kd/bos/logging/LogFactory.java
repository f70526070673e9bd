package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Kingdee Cosmic platform's LogFactory.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
