package lu.solronix.services.xml;

/**
 * A parameter does not have the expected type.
 */
public class ParameterException extends Exception {

    /**
     * Exceptions are Serializable; a fixed id keeps the serialized form stable when the class
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code ParameterException}.
     *
     * @param message the message
     */
    public ParameterException(final String message) {
        super(message);
    }
}
