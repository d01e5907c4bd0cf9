package lu.solronix.services.cci.exceptions;

/**
 * A connection parameter is missing or invalid.
 */
public class ParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code ParameterException}.
     *
     * @param message the message
     */
    public ParameterException(final String message) {
        // This is not a ConnectionException, so it must be caught on its own.
        super(message);
    }
}
