package lu.solronix.services.cci;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lu.solronix.services.log.Log;
import lu.solronix.services.log.LogFactory;

/**
 * Listener of a connection: it receives the records of its connection and
 * hands each to the recipients registered on it.
 */
public abstract class ConnectionListenerImpl {

    /** The listener ID. */
    protected String id;

    /** The event id given to a record that has none. */
    protected String eventIdByDefault;

    /** The logger of the listeners' errors. */
    protected Log loggerError = LogFactory.getLog("lu.solronix.services.cci.error");

    private final Connection connection;
    /**
     * With a copy-on-write list, a recipient can be added from another thread while fireMessage
     * loops. That loop keeps seeing the list as it was when the loop began.
     */
    private final List<MessageListener> recipients = new CopyOnWriteArrayList<MessageListener>();
    /**
     * The field is volatile so that a status set by one thread, such as a request to stop, is seen
     * by the listening thread.
     */
    private volatile int listenerStatus = 0;

    /**
     * Constructs a new {@code ConnectionListenerImpl} object.
     *
     * @param id unique id association to the listener
     * @param connection the connection to listen to
     */
    protected ConnectionListenerImpl(final String id, final Connection connection) {
        this.id = id;
        this.connection = connection;
    }

    /**
     * @return the listener ID
     */
    public String getId() {
        return id;
    }

    /**
     * @return the connection listened to
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * @return the status: 0 stopped, 1 listening, 2 asked to stop
     */
    public int getListenerStatus() {
        return listenerStatus;
    }

    /**
     * @param status the status: 0 stopped, 1 listening, 2 asked to stop
     */
    public void setListenerStatus(final int status) {
        this.listenerStatus = status;
    }

    /**
     * @param eventId the event id given to a record that has none
     */
    public void setEventIdByDefault(final String eventId) {
        this.eventIdByDefault = eventId;
    }

    /**
     * Registers a recipient of the records received.
     *
     * @param recipient the recipient
     */
    public void addMessageListener(final MessageListener recipient) {
        recipients.add(recipient);
    }

    /**
     * Hands the record to each registered recipient.
     *
     * @param record the record received
     * @throws Exception the failure of a recipient
     */
    protected void fireMessage(final Record record) throws Exception {
        // Recipients are called in the order they were registered. The first one that throws ends
        // the loop: later recipients do not get the record, and the exception goes to the caller.
        for (final MessageListener recipient : recipients) {
            recipient.onMessage(record);
        }
    }

    /**
     * Starts listening.
     */
    public void start() {
        startListenerLight();
    }

    /**
     * Stops listening.
     */
    public void stop() {
        stopListenerLight();
    }

    /** Waits for the incoming messages through the connection. */
    protected abstract void listen();

    /**
     * Sleeps between two listens.
     *
     * @param interval the time to sleep, in ms
     */
    protected abstract void wakeUp(long interval);

    /** Opens the listener. */
    protected abstract void startListenerLight();

    /** Closes the listener. */
    protected abstract void stopListenerLight();

    /**
     * Gives the status of the listener.
     *
     * @return the status line
     */
    @Override
    public String toString() {
        return "\t- Status\t\t=" + getListenerStatus() + "\n";
    }
}
