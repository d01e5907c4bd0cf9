package lu.solronix.services.cci.exceptions;

import lu.solronix.services.cci.UnknownConnectionException;

/**
 * A value can't be encoded.
 */
public class EncodingException extends UnknownConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code EncodingException}.
     *
     * @param message the message
     * @param cause the cause
     */
    public EncodingException(final String message, final Throwable cause) {
        // As an UnknownConnectionException, this leaves the state of the connection unknown after
        // the failure.
        super(message, cause);
    }
}
