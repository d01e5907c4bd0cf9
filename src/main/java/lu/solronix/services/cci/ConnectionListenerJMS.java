package lu.solronix.services.cci;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import lu.solronix.services.cci.jms.ConnectionJMS;
import lu.solronix.services.log.Log;
import lu.solronix.services.log.LogFactory;

import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;

/**
 * Listener that should be connected to a JMS connection.
 */
public class ConnectionListenerJMS extends ConnectionListenerImpl
        implements javax.jms.MessageListener, ExceptionListener {
	/**
	 * Shared by all instances. The error paths below use a logger named after the listener id
	 * instead.
	 */
	static Log log = LogFactory.getLog(ConnectionListenerJMS.class);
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
     * Rebuilt on every message with a text payload, so both collections describe only the last
     * such message. listKey keeps the order in which the properties were enumerated.
     */
    private final Map<String, Object> hm = new HashMap<String, Object>();
    private final List<String> listKey = new LinkedList<String>();
    private QueueSession lsnrSession = null;
    /**
     * Messages are pushed through onMessage(), so this delay only shows up in toString().
     */
    private long delay = -1;

    private boolean connected;
	private QueueReceiver receiver;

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

    /**
     * Constructs a new {@code ConnectionListenerJMS} object.
     */
    public ConnectionListenerJMS() {
        this(null, null);
    }

    /**
     * Constructs a new {@code ConnectionListenerJMS} object.
     * @param id unique id association to the listener
     * @param connection the new connection to use
     */
    public ConnectionListenerJMS(final String id, final Connection connection) {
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
        sb.append("  -->\t");
        sb.append(getConnection().toString());

        return sb.toString();
    }


    /** Does nothing: messages arrive through {@link #onMessage(Message)}. */
    @Override
	protected void listen() {
    }

	/**
	 * Closes the ConnectionListener.
	 */
	@Override
	protected void stopListenerLight() {
		// connected is true only when startListenerLight() got through every step, or after an
		// explicit reset by onException().
		if (connected) {
			// fermer les queue sessions, la queue receiver et la connection

			try {
				if (receiver != null) {
					// The listener is detached before closing so no further onMessage() call
					// starts during teardown.
					receiver.setMessageListener(null);
					receiver.close();
				}
				if (lsnrSession != null)
					lsnrSession.close();
			} catch (Exception ignore) {
				// ignore
			} // ignore

			// The cast needs a ConnectionJMS. It sits outside the try, so another connection type
			// fails with a ClassCastException.
			final ConnectionJMS conn = (ConnectionJMS) getConnection();

			try {
				if (conn != null)
					conn.closeConnection();
			} catch (final Exception ignore) {// ignore
			}

		} else {
			// la connexion n'a jamais pris place
			if (receiver != null)
				try {
					receiver.setMessageListener(null);
				} catch (final JMSException e) {
					log.error(e.getMessage());
				}
			// Without an established connection, the session and receiver are dropped without
			// being closed.
			receiver = null;
			lsnrSession = null;
		}
	}

	/**
	 * Opens the ConnectionListener.
	 */
	@Override
	protected void startListenerLight() {
		// Recuperation de la connection
		final ConnectionJMS conn = (ConnectionJMS) getConnection();
		try {
			// Creation de la queue session (transacted = true)
			lsnrSession = conn.newQueueSession(true);

			// Passage de l'exception listener avant connexion
			conn.setExceptionListener(this);

			// Creation de la queue receiver
			final Queue queueIn = lsnrSession.createQueue(conn.getQueueNameIn());
			// Selector comes from the JMS_SELECTOR property. A null selector means every message
			// on the queue is delivered.
			receiver = lsnrSession.createReceiver(queueIn, conn
					.getProperty(ConnectionJMS.JMS_SELECTOR));

			// ajout du listener (this = ConnectionListenerJMS)
			receiver.setMessageListener(this);

			// Set last, so any failure above leaves it false and the retry loop in onException()
			// goes on.
			connected = true;
		} catch (final Exception e) {
			final Log log = LogFactory.getLog(id);
			log.error(e);
			loggerError.error("Erreur lors de la creation de ce ConnectionListenerJMS");
			if (conn != null) {
				if (conn.isTransactionUsed()) {
					try {
						conn.rollbackTrans();
					} catch (final Exception ignore) {// ignore
					}
				}
			}
		}
	}

    /**
     * Checks if the listener is ready to operate.
     * @return true if the connection is correctly defined
     */
    public boolean isCorrect() {
        return true;
    }

	// Interface MessageListener : handle JMS message
	public void onMessage(final Message unMsg) {
		Record record = null;
        log.debug("ConnectionListenerJMS onMessage()");
		try {
            String msgContent = null;
            
            // Only text and multipart messages yield content. Any other type fires nothing, but
            // the finally block still commits the session.
            if (unMsg instanceof TextMessage) {
            	final TextMessage text = (TextMessage)unMsg;
            	if (text != null) {
            		msgContent = ConnectionJMS.trimMsg(text.getText());
            	}

            } else if (unMsg instanceof MultipartMessage) {
                log.debug("ConnectionListenerJMS MessageMultipart");
        		//récupération du message multipart
        		final MultipartMessage multipartMessage = (MultipartMessage)unMsg;        		        		        			        		
            	// The part to read is chosen by this message property. A missing or non-numeric
            	// value is only logged and nothing is fired.
            	final String partNo = unMsg.getStringProperty ("_SvcProcessPartNo");
                log.debug("ConnectionListenerJMS partNo=" + partNo);
            	
            	if (partNo != null) {
            		Integer intPartNo = null;
            		try {
            			intPartNo = Integer.valueOf(partNo);
            		} catch (Exception ignore){
            			// ignore
            		}
            		if (intPartNo != null) {
            			final Part part = multipartMessage.getPart(intPartNo);
            			if (part != null) {
		                    msgContent = ConnectionJMS.trimMsg(part.getContent().toString());
		                    
		                } else {
		                	log.info("La part n'existe pas : "+intPartNo);		
		                }   
            		} else {
            			log.info("Le numero de part n'est pas valide : "+partNo);  
            		}
            	} else {
            		log.info("La propriété JMS _SvcProcessPartNo n'existe pas.");
            	}            	     
            } 
            if (msgContent != null) {
                log.debug("ConnectionListenerJMS msgContent!=null");
        		final ConnectionJMS conn = (ConnectionJMS)getConnection();
        		// Set before fireMessage() so handlers can reach the raw JMS message. It is reset
        		// to null after the commit.
        		conn.setCurrentMessage(unMsg);
        		
                // the content is wrapped in a generic Record object
                record = new Record();
                log.debug("ConnectionListenerJMS record.setValue(msgContent);");
                record.setValue(msgContent);
                hm.clear();
                listKey.clear();
                
                // Each JMS property becomes a child Record named after the property. This is what
                // lets the event id tag be looked up below.
                for (Enumeration propertyNames = unMsg.getPropertyNames(); propertyNames.hasMoreElements(); ) {
                    final String propertyName = (String)propertyNames.nextElement();
                    final Object propertyValue = unMsg.getObjectProperty(propertyName);
                    final Record propertyRecord = new Record(propertyName);
                    propertyRecord.setValue(propertyValue);
                    record.addRecord(propertyRecord);
                    hm.put(propertyName, propertyValue);
                    listKey.add(propertyName);
                }
                
                final Record eventIdRecord = record.getRecordValue(getEventIdTag());
                if (eventIdRecord != null)
                {
                	// The cast needs a String property. Any other type throws, and the catch rolls
                	// the connection back.
                	record.setEventId((String)eventIdRecord.getValue());
                }
                // Records lacking a tagged property get the listener's default event id.
                if (record.getEventId()==null)
                {
                	// Définir l'event id par défaut.
                	record.setEventId(this.eventIdByDefault);
                }
                
                // the name of the recipient is set
                record.setName(id);
            
                fireMessage(record);
            }
            
		} catch(final Exception e) {
			final Log log = LogFactory.getLog(id);
			log.error(e);
			loggerError.error("Connection Listener Error");
            final ConnectionJMS connJMS = (ConnectionJMS)getConnection();
			try {
				// Rolls back on the connection. The listener session is still committed in the
				// finally block.
				connJMS.rollbackTransWithoutCommit(); // rollback, la session du listener reste ouverte
			} catch (final Exception e2) {
				log.error(e2);
				loggerError.error("Erreur lors du rollback du message en erreur.");
			}
		}
        finally {
			try {
				// Runs after every delivery, whether it succeeded, failed or was skipped. If the
				// commit throws, the current message is not reset.
				lsnrSession.commit();
				((ConnectionJMS) getConnection()).setCurrentMessage(null);
			} catch(final Exception e3) //ignore
			{
				// ignore
			}
		}
	}

	/**
	 * Does nothing for a JMS listener.
	 */
	@Override
	protected void wakeUp(final long interval) {
		// Nothing to do
	}

    /**
     * Méthode redéfinie de l'interface {@code ExceptionListener}.<br/>
     * Le listener est stoppé puis relancé jusqu'à reconnexion.
     *
     *@param jmsex exception JMS
     */
    public void onException(final JMSException jmsex) {
    	log.info("PERTE INATTENDUE DE LA CONNEXION JMS");
    	log.error(jmsex.getMessage());
    	//Suppression du listener de messages
    	connected = false;
    	stopListenerLight();
    	// Blocks the thread that reported the exception until a restart succeeds.
    	do {
    		startListenerLight();
    		if (!connected) {
    			// attente de 15 minutes
    			try {
    				// 15 * 60 * 1000 = 900000 ms between attempts. An interrupt only cuts one wait
    				// short; the loop keeps going.
    				Thread.sleep(15*60*1000);
    			} catch (final InterruptedException e) {
    				// ignorer en cas d'interruption subite
    			}
    		}
    	} while (!connected);
    }
}
