package lu.solronix.services.cci.exceptions;

/**
 * The file is not in the state that the step expects.
 */
public class StatusFileException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code StatusFileException}.
     *
     * @param message the message
     */
    public StatusFileException(final String message) {
        // This is checked but outside the ConnectionException tree, so it must be caught on its
        // own.
        super(message);
    }
}
