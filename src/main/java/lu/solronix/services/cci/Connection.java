package lu.solronix.services.cci;

/**
 * A connection to a source or a destination of records: what the listeners
 * and the callers use, whatever the transport.
 */
public interface Connection {

    /**
     * Opens the connection.
     *
     * @throws ConnectionException if the connection can't be opened
     */
    void connect() throws ConnectionException;

    /**
     * Opens the connection again.
     *
     * @param sessionId the session to take up again (may be null)
     * @throws ConnectionException if the connection can't be opened
     */
    void reconnect(String sessionId) throws ConnectionException;

    /**
     * Closes the connection.
     *
     * @return true if the connection was closed correctly
     */
    boolean disconnect();

    /**
     * Tells if the connection is open.
     *
     * @return true if the connection is open
     */
    boolean isConnected();

    /**
     * Sends a record.
     *
     * @param in the record to send
     * @throws ConnectionException if the record can't be sent
     */
    void send(Record in) throws ConnectionException;

    /**
     * Sends a record and receives the answer.
     *
     * @param in the record to send
     * @return the answer
     * @throws ConnectionException if the exchange fails
     */
    Record sendReceive(Record in) throws ConnectionException;

    /**
     * Receives a record.
     *
     * @return the record received, or null if there is none
     * @throws ConnectionException if the reception fails
     */
    Record receive() throws ConnectionException;

    /**
     * Begins a transaction.
     *
     * @throws ConnectionException if the transaction can't begin
     */
    void beginTrans() throws ConnectionException;

    /**
     * Commits the current transaction.
     *
     * @throws ConnectionException if the commit fails
     */
    void commitTrans() throws ConnectionException;

    /**
     * Rolls the current transaction back.
     *
     * @throws ConnectionException if the rollback fails
     */
    void rollbackTrans() throws ConnectionException;

    /**
     * Tells if the connection works in transactions.
     *
     * @return true if transactions are used
     */
    boolean isTransactionUsed();
}
