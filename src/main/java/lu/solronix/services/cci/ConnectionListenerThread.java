package lu.solronix.services.cci;

import lu.solronix.services.log.Log;
import lu.solronix.services.log.LogFactory;

/**
 * Listener polling its connection from a dedicated thread.
 */
public class ConnectionListenerThread extends ConnectionListenerImpl {

	private String eventIdTag = null;
	
	/**
	 * @return the eventIdTag
	 */
	public String getEventIdTag()
	{
		return eventIdTag;
	}
	/**
	 * @param eventIdTag the eventIdTag to set
	 */
	public void setEventIdTag(String eventIdTag)
	{
		this.eventIdTag = eventIdTag;
	}

    /**
     * Default pause of 60000 ms, one minute, between two polls.
     */
    private long delay = 60000;
    /**
     * A Thread can be started only once, so startListenerLight() replaces it once it has
     * terminated.
     */
    protected MyThread myThread = new MyThread();

    /**
     * Gives the delay that this listener sleeps between every listen.
     * @return the delay that this listener sleeps between every listen
     */
    public long getDelay() {
        return delay;
    }

    /**
     * Sets the delay that this listener will sleep between every listen.
     * @param newDelay the delay that this listener will sleep between
     * every listen
     */
    public void setDelay(final long newDelay) {
        this.delay = newDelay;
    }

    public class MyThread extends Thread {
        /** Waits for a incoming message through the connection. */
        @Override
    	public void run() {
            listen();
        }
    }

    /**
     * Constructs a new {@code ConnectionListenerThread} object.
     */
    public ConnectionListenerThread() {
        this(null, null);
    }

    /**
     * Constructs a new {@code ConnectionListenerThread} object.
     * @param id unique id association to the listener
     * @param connection the new connection to use
     */
    public ConnectionListenerThread(final String id, final Connection connection) {
        super(id, connection);

    }

    /**
     * Gives a resume of information about this listener.
     * @return the resume of information about this listener
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        sb.append("LISTENER [");
        sb.append(this.getClass().getName());
        sb.append("]\t\t[");
        sb.append(getId());
        sb.append("]\n");
        sb.append("\t- Delay\t\t\t=");
        sb.append(getDelay());
        sb.append("\n");
        sb.append(super.toString());
        sb.append("\t- Thread Alive\t\t=");
        sb.append(myThread.isAlive());
        sb.append("\n");
        sb.append("  -->\t");
        sb.append(getConnection().toString());

        return sb.toString();
    }

    /**
     * Sleeps for the given time interval.
     */
	@Override
    protected void wakeUp(final long t) {
        try {
            Thread.sleep(t);
        } catch (final Exception ignore) {
            // Nothing to do
        }
    }

	/**
	 * Closes the ConnectionListener.
	 */
	@Override
    protected void stopListenerLight() {
        // Only requests the stop. The polling thread ends after its current receive and sleep,
        // since it is not interrupted.
        setListenerStatus(2);
    }

	/**
	 * Opens the ConnectionListener.
	 */
	@Override
    protected void startListenerLight() {
        // Waits only when the loop is not marked running. join() on a thread that was never
        // started returns at once.
        if (getListenerStatus() != 1) {
            // le thread arrêté finit son dernier tour avant qu'un autre ne reprenne la connexion
            try {
                myThread.join();
            } catch (final InterruptedException e) {
                // Restores the interrupt flag that join() cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (myThread.getState() == Thread.State.TERMINATED) {
            // un thread ne démarre qu'une fois
            myThread = new MyThread();
        }
        myThread.start();
    }

    /** Waits for a incoming message through the connection. */
	@Override
    public void listen() {
		Connection conn = null;
		Log log = null;

		try {
			log = LogFactory.getLog(id);
			conn = getConnection();
			if (conn != null) {
				// A connection that is already open is reused as it is.
				if (!conn.isConnected()) {
					conn.connect();
				}
				// Status 1 is set only after a successful connect. A failed connect goes to the
				// outer catch and leaves status 0.
				setListenerStatus(1);

				// variable de controle du heart beat
				long tpsLastHB = System.currentTimeMillis();

				// Status 2 from stopListenerLight() ends the loop. Status 0 marks a listener that
				// has stopped.
				while (getListenerStatus() == 1) {
					try {
						// One transaction per poll. It is committed only after fireMessage(), so
						// an exception in a handler rolls the receive back.
						if (conn.isTransactionUsed()) {
							conn.beginTrans();
						}

						// A null record means nothing arrived during this poll. The transaction is
						// still committed.
						final Record record = conn.receive();

						if (record != null) {
	                		final Record eventIdRecord = record.getRecordValue(getEventIdTag());
	                		if (eventIdRecord != null)
	                		{
	                			record.setEventId((String)eventIdRecord.getValue());
	                		}
	                		if (record.getEventId()==null)
	                		{
	                			// Définir l'event id par défaut.
	                			record.setEventId(this.eventIdByDefault);
	                		}
	                        // the name of the recipient is set
	                        record.setName(id);
	                        fireMessage(record);
						}

						if (conn.isTransactionUsed()) {
							conn.commitTrans();
						}

						// The heartbeat is checked once per iteration, so it logs at most once per
						// 60 s. With a 10000 ms delay it fires about every six or seven polls.
						final long lastSending = System.currentTimeMillis() - tpsLastHB;
						if (lastSending > 60000) {
							log.info("Ping listener");
							tpsLastHB = System.currentTimeMillis();
						}

						// The sleep runs after the commit. The error path skips it, so a failed
						// poll is retried at once.
						wakeUp(getDelay());
					} catch (final Exception e2) {
						log.error(e2);
						loggerError.error("Connection Listener Error");
						if (conn != null) {
							if (conn.isTransactionUsed()) {
								// If the rollback itself throws, the outer catch ends the loop and
								// the connection is closed.
								conn.rollbackTrans();
							}
						}
					}
				}
			}
		} catch (final Exception e) {
			setListenerStatus(0);
			if (log != null) {
				log.error(e);
			}
			loggerError.error("Connection Listener Error");
		} finally {
			// Always runs, so a stopped or failed listener ends with status 0 and releases its
			// connection.
			setListenerStatus(0);
			if (conn != null) {
				if (conn.isConnected()) {
					conn.disconnect();
				}
			}
		}
	}

    /**
     * Checks if the listener is ready to operate.
     * @return true if the listener is correctly defined
     */
    public boolean isCorrect() {
        // A negative delay or a missing event id tag makes the listener unusable.
        return ((delay >= 0) && (eventIdTag != null));
    }
}
