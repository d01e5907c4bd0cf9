package lu.solronix.services.cci;

/**
 * Error of a connection.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code ConnectionException}.
     *
     * @param message the message
     */
    public ConnectionException(final String message) {
        // The subtypes used for connection failures extend this class. ParameterException and
        // StatusFileException do not, so catching this class does not catch them.
        super(message);
    }

    /**
     * Constructs a new {@code ConnectionException}.
     *
     * @param cause the cause
     */
    public ConnectionException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new {@code ConnectionException}.
     *
     * @param message the message
     * @param cause the cause
     */
    public ConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
