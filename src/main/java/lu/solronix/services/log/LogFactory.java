package lu.solronix.services.log;

import java.util.logging.Logger;

/**
 * Gives the logs of the services.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * @param c the class that logs
     * @return the log named after the class
     */
    public static Log getLog(final Class<?> c) {
        // A null class throws NullPointerException here.
        return getLog(c.getName());
    }

    /**
     * @param name the log name (null for the root log)
     * @return the log of that name
     */
    public static Log getLog(final String name) {
        // "" is the name of the java.util.logging root logger. Each call wraps the logger in a new
        // Log.
        return new Log(Logger.getLogger(name == null ? "" : name));
    }
}
