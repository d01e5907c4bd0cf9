package lu.solronix.services.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the services, over java.util.logging.
 */
public class Log {

    /**
     * Every call goes to this java.util.logging logger.
     */
    private final Logger logger;

    /**
     * Constructs a log writing to the given logger.
     *
     * @param logger the java.util.logging logger
     */
    Log(final Logger logger) {
        this.logger = logger;
    }

    /**
     * @param message the message to log at the debug level
     */
    public void debug(final String message) {
        // FINE is below the INFO level that java.util.logging shows by default, so debug lines are
        // hidden unless the level is lowered.
        logger.fine(message);
    }

    /**
     * @param message the message to log at the info level
     */
    public void info(final String message) {
        logger.info(message);
    }

    /**
     * @param message the message to log at the warning level
     */
    public void warn(final String message) {
        logger.warning(message);
    }

    /**
     * @param message the message to log at the warning level
     * @param t the cause
     */
    public void warn(final String message, final Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    /**
     * @param message the message (or the Throwable) to log at the error level
     */
    public void error(final Object message) {
        if (message instanceof Throwable) {
            // The Throwable's message may be null; the stack trace is still logged.
            error(((Throwable) message).getMessage(), (Throwable) message);
        } else {
            // String.valueOf turns a null message into the text "null" instead of failing.
            logger.severe(String.valueOf(message));
        }
    }

    /**
     * @param message the message to log at the error level
     * @param t the cause
     */
    public void error(final String message, final Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
