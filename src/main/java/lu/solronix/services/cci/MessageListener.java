package lu.solronix.services.cci;

/**
 * Recipient of the records that a listener receives.
 */
public interface MessageListener {

    /**
     * Handles a record received by the listener.
     *
     * @param record the record received
     * @throws Exception if the record can't be handled: the listener then
     *  rolls the reception back
     */
    void onMessage(Record record) throws Exception;
}
