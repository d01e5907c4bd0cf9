package lu.solronix.services.util;

/**
 * A URL is not valid.
 */
public class UrlException extends Exception {

    /**
     * Exceptions are Serializable; a fixed id keeps the serialized form stable when the class
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code UrlException}.
     *
     * @param message the message
     * @param cause the cause
     */
    public UrlException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
