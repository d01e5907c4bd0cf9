package lu.solronix.services.cci;

/**
 * Error of a connection whose state is unknown after it.
 */
public class UnknownConnectionException extends ConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code UnknownConnectionException}.
     *
     * @param message the message
     */
    public UnknownConnectionException(final String message) {
        // EncodingException, ProxyException and ReturnCodeException extend this class, so catching
        // it also catches them.
        super(message);
    }

    /**
     * Constructs a new {@code UnknownConnectionException}.
     *
     * @param cause the cause
     */
    public UnknownConnectionException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new {@code UnknownConnectionException}.
     *
     * @param message the message
     * @param cause the cause
     */
    public UnknownConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
