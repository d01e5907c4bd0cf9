package lu.solronix.services.cci;

/**
 * The parameters needed to open the connection are missing.
 */
public class InvalideConnectionParametersException extends ConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code InvalideConnectionParametersException}.
     */
    public InvalideConnectionParametersException() {
        // The message is fixed, and the exception carries no cause.
        super("Paramètres de connexion manquants");
    }
}
