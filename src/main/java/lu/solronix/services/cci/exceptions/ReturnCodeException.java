package lu.solronix.services.cci.exceptions;

import lu.solronix.services.cci.UnknownConnectionException;

/**
 * The server answered with an error code.
 */
public class ReturnCodeException extends UnknownConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code ReturnCodeException}.
     *
     * @param message the message
     */
    public ReturnCodeException(final String message) {
        // It has a message only and no cause, since the error comes from the server's answer.
        super(message);
    }
}
