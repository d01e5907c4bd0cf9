package lu.solronix.services.cci.exceptions;

import lu.solronix.services.cci.UnknownConnectionException;

/**
 * The proxy can't be set up.
 */
public class ProxyException extends UnknownConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code ProxyException}.
     *
     * @param message the message
     * @param cause the cause
     */
    public ProxyException(final String message, final Throwable cause) {
        // As an UnknownConnectionException, this leaves the state of the connection unknown after
        // the failure.
        super(message, cause);
    }
}
