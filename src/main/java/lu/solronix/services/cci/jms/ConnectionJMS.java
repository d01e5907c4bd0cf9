/*
 * Wraps one JMS queue connection behind the generic connection API: string properties (server,
 * port, credentials, queues, timeout, transaction flag) drive connect, which builds a broker
 * client factory, retries the connection and starts it. Messages go out on the queueOut queue
 * through sendMessage and come in from the queueIn queue through getUnMessage, and each is turned
 * into a Record whose value is the body and whose child records are the JMS properties. In
 * transacted mode one QueueSession is kept in currentSession across calls until commitTrans or
 * closeConnection, while otherwise each send or receive opens and closes its own session. The last
 * received message and its properties (currentMessage, hm, listKey) are shared state that
 * rollbackTrans reuses to republish the message on queueIn with a retry counter, swapping
 * DTDAssocie for ERROR once the counter reaches the limit.
 */
package lu.solronix.services.cci.jms;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import lu.solronix.services.cci.ConnectionException;
import lu.solronix.services.cci.ConnectionImpl;
import lu.solronix.services.cci.InvalideConnectionParametersException;
import lu.solronix.services.cci.Record;
import lu.solronix.services.cci.UnknownConnectionException;
import lu.solronix.services.cci.exceptions.ParameterException;
import lu.solronix.services.log.Log;
import lu.solronix.services.log.LogFactory;
import lu.solronix.services.util.Tokenizer;

import progress.message.jclient.Connection;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;

/**
 * Registers itself as the ExceptionListener of every connection it creates, so a broker failure
 * drops the connection and is then passed on to any listener set through setExceptionListener.
 */
public class ConnectionJMS
   extends ConnectionImpl
   implements ExceptionListener {

    static Log log = LogFactory.getLog(ConnectionJMS.class);

    /**
     * Property keys read through getProperty; servername and port are joined as "servername:port"
     * to form the broker address, and user and pwd are only sent to the broker when both are
     * filled.
     */
    public static final String JMS_SERVERNAME = "servername";
    public static final String JMS_PORT = "port";
    public static final String JMS_USER = "user";
    public static final String JMS_PWD = "pwd";
    
    /**
     * Key for the receive wait in milliseconds; getUnMessage falls back to DEFAULT_TIMEOUT when
     * the value is missing or not a number.
     */
    public static final String JMS_TIMEOUT = "timeout";
    
    /**
     * The factory name is only looked up when createConnection runs its JNDI branch; connect
     * always passes false for that flag, so the name is forwarded but not consulted on that path.
     */
    public static final String JMS_FACTORY = "factory";
    /**
     * Selector applied by the no-argument receive(); an empty value reads the next message on
     * queueIn without filtering.
     */
    public static final String JMS_SELECTOR = "selector";
    /**
     * queueIn is the queue that receives and resends read from or write to, and queueOut is the
     * queue sendMessage writes to; isCorrectLight demands at least one of the two.
     */
    public static final String JMS_QUEUE_IN = "queueIn";
    public static final String JMS_QUEUE_OUT = "queueOut";
    /**
     * Only the text "true", in any letter case, switches on transacted sessions (see
     * isTransactionUsed).
     */
    public static final String JMS_TRANSACTION = "transaction";
    /**
     * Number of retries after which rollbackTrans marks a message with ERROR;
     * getMaxTentativeNumber uses 5 when this key is blank.
     */
    public static final String MAX_TENTATIVE_NUMBER = "maxTentativeNb";

    /**
     * 50000 ms, i.e. 50 seconds of blocking in receiver.receive when no timeout property can be
     * parsed.
     */
    protected static final long DEFAULT_TIMEOUT = 50000L;

    /**
     * Property names written on a republished message: DTDAssocie is carried over, nbTentatives
     * counts the retries, and ERROR takes over the DTDAssocie value once the retry limit is
     * reached.
     */
    protected static final String DTD_ASSOCIE = "DTDAssocie";
    protected static final String ROLLBACK_NUMBER = "nbTentatives";
    protected static final String ERROR = "ERROR";
    
    /**
     * Ping interval key; isCorrectLight marks it mandatory and connect parses it as a long, so a
     * missing or non-numeric value makes connect fail with UnknownConnectionException.
     */
    public static final String JMS_INTERVAL = "interval";

    /**
     * Null means not connected; isConnected, newQueueSession and closeConnection all branch on it.
     */
    private QueueConnection currentConnection;
    /**
     * Held only for transacted work (newQueueSession with true, beginTrans, reconnect) and cleared
     * by commitTrans and closeConnection.
     */
    private QueueSession currentSession;
    /**
     * External listener called after this object has already disconnected in onException.
     */
    private ExceptionListener exceptionLsnr;
    /**
     * Last message read by any receive path; rollbackTrans and rollbackTransWithoutCommit act on
     * it, and commitTrans sets it back to null.
     */
    private Message currentMessage;
    /**
     * Property name to value for the last message read, refilled by each receive and extended by
     * the rollback methods before setProperties writes values back.
     */
    private final Map<String, Object> hm = new HashMap<String, Object>();
    /**
     * Property names in the order they were read; setProperties walks this list, and the rollback
     * methods replace it with their own list.
     */
    private List<String> listKey = new LinkedList<String>();

    /**
     * Default constructor
     */
    public ConnectionJMS() {
        // The default constructors seed the timeout; the constructor that takes Properties leaves
        // it to the given set.
        super();
        addProperty(JMS_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT));
    }

    /**
     * Constructor with a Connection ID
     * 
     * @param id
     *            The ID to identify this connection
     */
    public ConnectionJMS(String id) {
        super(id);
        addProperty(JMS_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT));
    }

    /**
     * Constructor with a Property set and a Connection ID
     * 
     * @param id
     *            The ID to identify this connection
     * @param props
     *            The Property to apply to this connection
     */
    public ConnectionJMS(String id, Properties props) {
        super(id, props);
    }

    /**
     * Tests if properties are correct
     * 
     * @param silent
     *            if <code>true</code> no exception will be thrown
     * @return <code>true</code> if connection paramters are correct
     *         <code>false</code> otherwise
     * @throws ParameterException
     */
    protected boolean isCorrectLight(boolean silent) throws ParameterException {
        // Each checkParameter result is appended, so the buffer stays empty only when every check
        // adds no text, and that emptiness is the return value.
        StringBuffer messageGlobal = new StringBuffer();
        // Control servername
        messageGlobal.append(checkParameter(JMS_SERVERNAME, String.class, true));
        // Control port
        messageGlobal.append(checkParameter(JMS_PORT, Integer.class, true));
        // Control user
        messageGlobal.append(checkParameter(JMS_USER, String.class, true));
        // Control pwd
        messageGlobal.append(checkParameter(JMS_PWD, String.class, true));
        // Control factory
        messageGlobal.append(checkParameter(JMS_FACTORY, String.class, true));
        // Control queue
        String jmsQueueIn = getProperty(JMS_QUEUE_IN);
        String jmsQueueOut = getProperty(JMS_QUEUE_OUT);
        // Each queue is mandatory only when the other is blank: with queueOut empty queueIn is
        // required, and the reverse, so a connection can be send-only or receive-only but not have
        // neither.
        messageGlobal.append(checkParameter(JMS_QUEUE_IN, String.class, !isFilled(jmsQueueOut)));
        messageGlobal.append(checkParameter(JMS_QUEUE_OUT, String.class, !isFilled(jmsQueueIn)));
        
        // timeout (not mandatory)
        messageGlobal.append(checkParameter(JMS_TIMEOUT, Long.class, false));
        
        // maxTentativeNb (not mandatory)
        messageGlobal.append(checkParameter(MAX_TENTATIVE_NUMBER, Integer.class, false));

        // interval is checked as mandatory here, matching connect, which parses it without a
        // default.
        messageGlobal.append(checkParameter(JMS_INTERVAL, Long.class, true));

        messageGlobal.append(checkParameter(JMS_TRANSACTION, Boolean.class, false));

        // With silent set the errors are only reflected in the false result; otherwise they are
        // all thrown together in one ParameterException.
        if ( (messageGlobal.length() > 0) && (!silent)) {
            throw new ParameterException(messageGlobal.toString());
        }

        return messageGlobal.length() == 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Writes one tab-indented line per known property key, after the class name and the
        // parent's own description.
        StringBuffer sb = new StringBuffer();
        sb.append("CONNECTION [");
        sb.append(getClass().getName());
        sb.append("]\t\t[");
        sb.append(super.toString());
        sb.append("]\n");

        sb.append("\t- servername\t\t=" + getProperty(JMS_SERVERNAME) + "\n");
        sb.append("\t- port\t\t\t=" + getProperty(JMS_PORT) + "\n");
        sb.append("\t- user\t\t\t=" + getProperty(JMS_USER) + "\n");
        sb.append("\t- pwd\t\t\t=" + getProperty(JMS_PWD) + "\n");
        sb.append("\t- timeout\t\t=" + getProperty(JMS_TIMEOUT) + "\n");
        sb.append("\t- factory\t\t=" + getProperty(JMS_FACTORY) + "\n");
        sb.append("\t- selector\t\t=" + getProperty(JMS_SELECTOR) + "\n");
        sb.append("\t- queueIn\t\t=" + getProperty(JMS_QUEUE_IN) + "\n");
        sb.append("\t- queueOut\t\t=" + getProperty(JMS_QUEUE_OUT) + "\n");
        sb.append("\t- transaction\t\t=" + getProperty(JMS_TRANSACTION) + "\n");
        sb.append("\t- maxTentativeNb\t=" + getProperty(MAX_TENTATIVE_NUMBER) + "\n");
        sb.append("\t- interval\t=" + getProperty(JMS_INTERVAL) + "\n");
        sb.append("\n");
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see lu.solronix.services.cci.ConnectionImpl#connect()
     */
    public void connect()
        throws InvalideConnectionParametersException,
            UnknownConnectionException {

        // Check the connection parameters
        if ( (!isFilled(getProperty(JMS_SERVERNAME))) || (!isFilled(getProperty(JMS_PORT))) || (!isFilled(getProperty(JMS_USER))) || (!isFilled(getProperty(JMS_PWD)))) {
            // Only the address and credential properties are checked here; a missing factory or
            // interval shows up later as an UnknownConnectionException from the try block.
            throw new InvalideConnectionParametersException();
        }

        try {
            QueueConnection connection;

            // The broker address is host and port joined by a colon, for example servername "mq1"
            // and port "2506" give "mq1:2506", and the connection ID is passed as the client name.
            connection = createConnection(false, //useJndi
                                          getProperty(JMS_SERVERNAME) + ":" + getProperty(JMS_PORT), //broker
                                          getProperty(JMS_FACTORY), //factory
                                          getId(), //client
                                          getProperty(JMS_USER), //username
                                          getProperty(JMS_PWD), //password
                                          Long.parseLong(getProperty(JMS_INTERVAL))); //interval

            // The connection is stored before start, so isConnected turns true as soon as the
            // connection exists.
            setCurrentConnection(connection);

            // Under JMS, receivers created on this connection get no messages until start has been
            // called.
            connection.start();

        } catch (Exception e) {
            throw new UnknownConnectionException(e);
        }
    }

    /**
     * The session ID is not used; this simply runs the full reconnect.
     */
    public void reconnect(String sessionId)
        throws UnknownConnectionException {
        reconnect();
    }

    /**
     * @throws UnknownConnectionException
     */
    public void reconnect()
        throws UnknownConnectionException {
        // closeConnection runs first, so in transacted mode any held message is republished and
        // committed before the old connection closes.
        try {
            this.closeConnection();
            this.connect();
            // The new session is stored as currentSession whatever the transaction flag, unlike
            // newQueueSession, which stores it only when transacted.
            this.setCurrentSession(newQueueSession(isTransactionUsed())); // we create already a session
        } catch (ConnectionException ce) {
            // Only the message text of the ConnectionException is carried over into the new
            // exception.
            throw new UnknownConnectionException(ce.getMessage());
        }
    }

    /**
     * Builds the naming environment from the broker address, credentials and idle timeout; the
     * domain goes into its own environment key and may be null, as createConnection passes it.
     */
    private InitialContext getJndi(String domain,
                                   String broker,
                                   String username,
                                   String password,
                                   String timeOut)
        throws Exception {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sonicsw.jndi.mfcontext.MFContextFactory");
        env.setProperty(Context.PROVIDER_URL, "tcp://" + broker);
        env.setProperty(Context.SECURITY_PRINCIPAL, username);
        env.setProperty(Context.SECURITY_CREDENTIALS, password);
        env.setProperty("com.sonicsw.jndi.mfcontext.domain", domain);
        env.setProperty("com.sonicsw.jndi.mfcontext.idleJMS_TIMEOUT", timeOut);

        return new InitialContext(env);
    }

    /**
     * Builds a queue connection to the broker, retrying on failure, then sets the ping interval
     * and makes this object its exception listener; the connection is returned unstarted.
     */
    private QueueConnection createConnection(boolean useJndi,
                                             String broker,
                                             String factory,
                                             String client,
                                             String username,
                                             String password,
                                             long interval)
        throws JMSException {
        QueueConnectionFactory qcf = null;

        log.info("Preparation ...");

        // The JNDI branch wraps any lookup failure, including a bad cast to
        // QueueConnectionFactory, into a JMSException so the caller sees one exception type.
        if (useJndi) {
            try {
                InitialContext jndi = getJndi(null, broker, username, password, getProperty(JMS_TIMEOUT)); // null pour domain
                log.info("InitialContext Sonic cree...");
                qcf = (QueueConnectionFactory) jndi.lookup(factory);
            } catch (Exception e) {
                log.error("Connexion Jndi FAILED!", e);
                throw new JMSException(e.getMessage());
            }
        } else {
            // Without JNDI the broker client library's factory is built straight from the
            // "host:port" address.
            qcf = new progress.message.jclient.QueueConnectionFactory(broker);
        }

        log.info("Tentative de connexion ...");

        // retry the connection to the broker, pausing 50ms between tries;
        // give up after 10 retries and rethrow the jms exception
        QueueConnection conn = null;
        // Up to 11 attempts are made: each failure sleeps 50 ms and increments tries, and the 11th
        // failure makes ++tries equal 11, which exceeds 10 and rethrows that last JMSException;
        // the pauses add up to about half a second.
        int tries = 0;
        while (conn == null) {
            try {
                // Credentials are used only when both are filled; otherwise an anonymous
                // connection is requested.
                if ( (isFilled(username)) && (isFilled(password))) {
                    conn = qcf.createQueueConnection(username, password);
                } else {
                    conn = qcf.createQueueConnection();
                }
            } catch (JMSException jmse) {
                log.info("Connexion impossible au broker: " + broker);
                log.info("Pause de 50ms avant reessai.");
                try {
                    // An interrupt only cuts the pause short; the interrupt is swallowed and the
                    // loop tries again.
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    // do nothing. Just retry connection
                }
                if (++tries > 10) {
                    log.error("Impossible de se connecter au broker, abandon...");
                    throw jmse; // re-throw exception
                }
            }
        }

        ( (Connection) conn).setPingInterval(interval);

        // should always set exception listener with sonic
        conn.setExceptionListener(this);

        log.info("...Connexion cree.");

        return conn;
    }

    /* Called when an exception occurs on a JMS connection. */
    public void onException(JMSException jmsg) {
        // Logs the broker's message and then closes the connection, so isConnected is false before
        // any outside listener runs.
        log.info("\n\nMessage rejeté par le broker.\n" + jmsg.getMessage());

        // disconnect swallows close errors, so the forwarding below still happens when closing
        // fails.
        disconnect();

        if (exceptionLsnr != null) {
            exceptionLsnr.onException(jmsg);
        }
    }

    /**
     * Disconnects immediately
     * 
     * @return <code>true</code> if the connection ID was disconnected correctly <code>false</code> otherwise
     */
    public boolean disconnect() {
        // Reports a failure of closeConnection as false instead of throwing; the fields are only
        // cleared when the close itself succeeds.
        boolean ok = true;
        try {
            closeConnection();
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Tests is the connection is already connected
     * 
     * @return <code>true</code> if the connection is in connected state <code>false</code> otherwise
     */
    public boolean isConnected() {
        // Only tells whether a connection object is held, not whether the broker is still
        // reachable.
        return getCurrentConnection() != null;
    }

    /**
     * Receives a message from the connection
     * 
     * @return The Record containing all the information
     */
    public Record receive() throws UnknownConnectionException {
        // Uses the configured selector, which may be empty to take the next message on queueIn.
        return receive(getProperty(JMS_SELECTOR));
    }

    /**
     * Trims the whitespace around each '>'-separated token of the text
     */
    public static String trimMsg(String txt) {
        // Each '>'-separated token is trimmed and tokens are rejoined with '>', so whitespace
        // between XML-style tags is dropped.
        StringBuffer ret = new StringBuffer();
        Tokenizer t = new Tokenizer(txt,">");
        int i = 0;
        while (t.hasMoreTokens()) {
            i++;
            String token = t.nextToken();
            if (token != null){
                ret.append(token.trim());
                
                // A '>' is appended only while the running counter is below countTokens() at that
                // moment, so how many separators come back depends on how Tokenizer counts its
                // remaining tokens.
                if (i < t.countTokens()) {
                    ret.append('>');
                }
            }
        }
        return ret.toString();
    }
    
    /**
     * Receives a message from the connection corresponding to the selector
     * 
     * @param selector
     *            The selector parameter to filter the incoming message
     * @return The Record containing all the information
     */
    public Record receive(String selector) throws UnknownConnectionException {
        // Reads one message from queueIn with the selector, waiting up to the timeout, and returns
        // null when none arrives; any failure, including a broker error, is logged and rethrown as
        // UnknownConnectionException.
        Record r = null;
        try {
            Message unMsg = getUnMessage(selector);
            if (unMsg != null) {
                String msgContent = null; 
                // Stored again here although getUnMessage already set it, so rollback always sees
                // the message this Record came from.
                setCurrentMessage(unMsg);
                if (unMsg instanceof TextMessage) {
                    TextMessage text = (TextMessage) unMsg;
                    if (text != null) {
                        msgContent = trimMsg( text.getText() );
                    }
                }
                else
                if (unMsg instanceof MultipartMessage) {
                    MultipartMessage multipartMessage = (MultipartMessage) unMsg;
                    String partNo = unMsg.getStringProperty("_SvcProcessPartNo");
                    if (partNo != null) {
                        Integer intPartNo = null;
                        // A value that is not an integer leaves intPartNo null instead of failing
                        // the receive.
                        try { intPartNo = Integer.valueOf(partNo); } catch (Exception ignore) { }
                        if (intPartNo != null) {
                            Part part = multipartMessage.getPart(intPartNo);
                            if (part != null) {
                                msgContent = trimMsg( part.getContent().toString() );
                            }
                            else {
                                log.info("La part n'existe pas : " + intPartNo);
                            }
                        }
                        else {
                            log.info("Le numero de part n'est pas valide : " + partNo);
                        }
                    }
                    else {
                        log.info("La propriété JMS _SvcProcessPartNo n'existe pas.");
                    }
                }

                // A Record is built even when the body could not be read, so callers still get the
                // message properties with a null value.
                r = new Record();
                r.setValue(msgContent);
                // Both collections are reset so that a later rollback only copies back the
                // properties of this message.
                hm.clear();
                listKey.clear();
                Enumeration propertyNames = unMsg.getPropertyNames();
                while (propertyNames.hasMoreElements()) {
                    String propertyName = (String) propertyNames.nextElement();
                    Object propertyValue = unMsg.getObjectProperty(propertyName);
                    Record propertyRecord = new Record(propertyName);
                    propertyRecord.setValue(propertyValue);
                    r.addRecord(propertyRecord);

                    hm.put(propertyName, propertyValue);
                    listKey.add(propertyName);
                }
            }
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            throw new UnknownConnectionException(ex);
        }

        return r;
    }

    public Message getCurrentMessage() {
        return currentMessage;
    }

    public void setCurrentMessage(Message currentMessage) {
        this.currentMessage = currentMessage;
    }

    /**
     * Wraps a message already delivered by the caller; currentMessage is replaced even when the
     * message is null or not text, in which case the result is null and hm and listKey keep their
     * earlier content.
     */
    public Record receive(Message text) throws UnknownConnectionException {
        Record r = null;
        try {
            currentMessage = text;
            if ( (text != null) && (text instanceof TextMessage)) {
                r = new Record();
                // The text is used as is, without the trimMsg step applied by receive(String).
                r.setValue( ( (TextMessage) text).getText());
                hm.clear();
                listKey.clear();
                Enumeration propertyNames = text.getPropertyNames();
                while (propertyNames.hasMoreElements()) {
                    String propertyName = (String) propertyNames.nextElement();
                    Object propertyValue = text.getObjectProperty(propertyName);
                    Record propertyRecord = new Record(propertyName);
                    propertyRecord.setValue(propertyValue);
                    r.addRecord(propertyRecord);

                    hm.put(propertyName, propertyValue);
                    listKey.add(propertyName);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new UnknownConnectionException(e);
        }
        return r;
    }

    /**
     * The Record value must be a String and its child records become message properties; a cast
     * failure is wrapped like any send error.
     */
    public void send(Record in)
        throws UnknownConnectionException {
        try {
            sendMessage( (String) in.getValue(), extractProperties(in));
        } catch (Exception e) {
            log.error("Error sending JMS message", e);
            throw new UnknownConnectionException(e);
        }
    }

    /**
     * Sends the request and then waits on queueIn for a reply whose JMSCorrelationID equals the
     * new message ID, for example "JMSCorrelationID = 'ID:123'", returning null if none arrives
     * within the timeout.
     */
    public Record sendReceive(Record in)
        throws UnknownConnectionException {
        String messageID = null;
        try {
            messageID = sendMessage( (String) in.getValue(), extractProperties(in));
        } catch (Exception e) {
            log.error("Error sending JMS message", e);
            throw new UnknownConnectionException(e);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("JMSCorrelationID = '");
        sb.append(messageID);
        sb.append("'");

        return receive(sb.toString());
    }

    /**
     * In transacted mode an open currentSession is reused so all work stays in one transaction;
     * otherwise a new session is opened for each call.
     */
    private QueueSession newQueueSession()
        throws ConnectionException {
        // une transaction en cours garde sa session
        if (isTransactionUsed() && getCurrentSession() != null) {
            return getCurrentSession();
        }
        return newQueueSession(isTransactionUsed());
    }

    /**
     * Connects lazily when no connection is held; in a transacted session the AUTO_ACKNOWLEDGE
     * mode has no effect because commit and rollback settle the messages.
     */
    public QueueSession newQueueSession(boolean isTransactionUsed)
        throws ConnectionException {

        QueueSession session;
        try {
            if (!isConnected()) {
                connect();
            }

            session = getCurrentConnection().createQueueSession(isTransactionUsed, QueueSession.AUTO_ACKNOWLEDGE);

            // Only transacted sessions are remembered; a non-transacted one belongs to the caller,
            // who closes it.
            if (isTransactionUsed) {
                setCurrentSession(session);
            }

            return session;
        } catch (JMSException e) {
            throw new UnknownConnectionException(e);
        }
    }

    /**
     * Sends text on queueOut as a persistent TextMessage carrying the given properties and returns
     * the JMS message ID set by send; in transacted mode the send only takes effect when the
     * session is later committed.
     */
    private String sendMessage(String text, HashMap properties)
        throws Exception {

        String messageID = null;

        QueueSession session = null;
        QueueSender sender = null;

        try {
            session = newQueueSession();
            log.info("Session cree...");

            log.info(getProperty(JMS_QUEUE_OUT));
            Queue queue = session.createQueue(getProperty(JMS_QUEUE_OUT));
            log.info("Q cree..." + queue.getQueueName());
            sender = session.createSender(queue);
            sender.setDeliveryMode(DeliveryMode.PERSISTENT);
            log.info("Sender cree...");

            log.info("...Setup fini.");
            log.info("...Connection started. Sending on queue \"" + getProperty(JMS_QUEUE_OUT) + "\".");

            // send a message
            TextMessage toSend = session.createTextMessage();

            // extract all properties and set it for the jms message
            setProperties(toSend, properties);

            // set message content to properties context
            toSend.setText(text);

            // send message
            sender.send(toSend);

            log.info("Message sent.");
            // The message ID is only assigned by send, so it is read after sending.
            messageID = toSend.getJMSMessageID();

        } finally {
            // Close errors are swallowed so they cannot hide the outcome of the send; a transacted
            // session stays open for the rest of the transaction.
            try {
                if (sender != null) {
                    sender.close();
                    sender = null;
                }
                // Si il n'y a pas de transaction, il faut close la session
                if (!isTransactionUsed()) {
                    if (session != null) {
                        session.close();
                        session = null;
                    }
                }
            } catch (Exception ignore) {
            }
        }

        return messageID;
    }

    /**
     * Name of the queue that receives read and resendMessage writes to.
     */
    public String getQueueNameIn() {
        return getProperty(JMS_QUEUE_IN);
    }

    /**
     * Puts the given message back on queueIn as persistent and returns its new message ID; in
     * transacted mode it commits at once, which also settles whatever that session received
     * earlier.
     */
    public String resendMessage(TextMessage message)
        throws Exception {

        String messageID = null;

        QueueSession session = null;
        QueueSender sender = null;

        try {
            // Voir si j'ai une session en cours, sinon en créer une nouvelle
            if (isTransactionUsed()) {
                session = getCurrentSession();
            }
            if (session == null) {
                session = newQueueSession();
            }

            log.info("Réémission d'un message dans la queue de réception");

            Queue queue = session.createQueue(getProperty(JMS_QUEUE_IN));
            sender = session.createSender(queue);
            sender.setDeliveryMode(DeliveryMode.PERSISTENT);
            log.info("Sender cree...");

            log.info("...Setup fini.");
            log.info("...Connection started. Sending on queue \"" + getProperty(JMS_QUEUE_IN) +
                     "\".");

            // send message
            try {
                sender.send(message);

                if (isTransactionUsed()) {
                    session.commit();
                }
            } catch (Throwable th) {
                // Logged here so the cause stays on record even if the finally block's cleanup
                // then runs.
                log.error(th.getMessage(), th);
                throw th;
            }

            log.info("Message sent.");
            // Read after send because send assigns a new message ID.
            messageID = message.getJMSMessageID();

        } finally {
            try {
                if (sender != null) {
                    sender.close();
                    sender = null;
                }
                // Si il n'y a pas de transaction, il faut close la session
                if (!isTransactionUsed()) {
                    if (session != null) {
                        session.close();
                        session = null;
                    }
                }
            } catch (Exception ignore) {
            }
        }

        return messageID;
    }

    /**
     * Only for text messages: any other message type fails the cast with ClassCastException.
     */
    public TextMessage getMessage(String messageSelector)
        throws Exception {
        return (TextMessage) getUnMessage(messageSelector);
    }

    /**
     * Opens or reuses a session, waits on queueIn with the selector for one message and records it
     * as currentMessage, which can be null after a timeout.
     */
    public Message getUnMessage(String messageSelector)
        throws Exception {
        QueueSession session = null;
        QueueReceiver receiver = null;
        Message msg = null;

        try {
            session = newQueueSession();

            // Get a message
            if (isFilled(messageSelector)) {
                receiver = session.createReceiver(session.createQueue(getProperty(JMS_QUEUE_IN)),
                                                  messageSelector);
            } else {
                receiver = session.createReceiver(session.createQueue(getProperty(JMS_QUEUE_IN)));
            }

            // A missing or non-numeric timeout, for example "abc", leaves the 50000 ms default in
            // place.
            long timeout = DEFAULT_TIMEOUT;
            try {
                timeout = Long.parseLong(getProperty(JMS_TIMEOUT));
            } catch (Exception e) {
            }

            // Returns null when the wait expires; under JMS a timeout of 0 waits without limit.
            msg = receiver.receive(timeout); // timeout

            // Set even when null, so a timed-out read clears the message a later rollback would
            // act on.
            setCurrentMessage(msg);

        } finally {
            // The receiver is always closed; the session is closed only outside a transaction, so
            // a transacted read stays pending until commit or rollback.
            try {
                if (receiver != null) {
                    receiver.close();
                    receiver = null;
                }
                // Si il n'y a pas de transaction, il faut close la session
                if (!isTransactionUsed()) {
                    if (session != null) {
                        session.close();
                        session = null;
                    }
                }
            } catch (Exception ignore) {
            }
        }

        return msg;
    }

    private QueueConnection getCurrentConnection() {
        return currentConnection;
    }

    private void setCurrentConnection(QueueConnection currentConnection) {
        this.currentConnection = currentConnection;
    }

    /**
     * A blank value is checked first so toLowerCase is never called on a missing property; "TRUE"
     * gives true, "yes" gives false.
     */
    public boolean isTransactionUsed() {
        return ( (isFilled(getProperty(JMS_TRANSACTION))) && ("true".equals(getProperty(JMS_TRANSACTION).toLowerCase())));
    }

    /**
     * A non-numeric value throws NumberFormatException, which the rollback methods wrap into
     * UnknownConnectionException.
     */
    private int getMaxTentativeNumber() {
        if (isFilled(getProperty(MAX_TENTATIVE_NUMBER))) {
            return Integer.parseInt(getProperty(MAX_TENTATIVE_NUMBER));
        } else {
            return 5;
        }
    }

    /**
     * In transacted mode with an open session the pending message is first passed to
     * rollbackTrans, which republishes and commits it, and only then is the connection closed; the
     * fields are cleared only after close succeeds.
     */
    public void closeConnection()
        throws ConnectionException {
        try {
            if (getCurrentConnection() != null) {
                if (isTransactionUsed()) {
                    if (getCurrentSession() != null) {
                        rollbackTrans();
                    }
                }
                // fermer la connexion
                getCurrentConnection().close();
                currentConnection = null;
                currentSession = null;
            }
        } catch (JMSException e) {
            throw new UnknownConnectionException(e);
        }
    }

    /**
     * Closing on collection runs the same transacted rollback path as an explicit closeConnection.
     */
    protected void finalize()
        throws Throwable {
        this.closeConnection();
        super.finalize();
    }

    private QueueSession getCurrentSession() {
        return currentSession;
    }

    private void setCurrentSession(QueueSession currentSession) {
        this.currentSession = currentSession;
    }

    /**
     * Stores a new session as currentSession even when transactions are off, so later calls in
     * transacted mode reuse it.
     */
    public void beginTrans()
        throws UnknownConnectionException {
        try {
            setCurrentSession(newQueueSession(isTransactionUsed()));
        }
        catch (Exception all) {
            log.error(all.getMessage(), all);
            throw new UnknownConnectionException(all);
        }
    }

    /**
     * Requires a current session from beginTrans, reconnect or a transacted newQueueSession; after
     * commit, currentMessage is cleared so no later rollback republishes it, and the session is
     * closed so the next call opens a new one.
     */
    public void commitTrans()
        throws UnknownConnectionException {
        try {
            getCurrentSession().commit();
            currentMessage = null;
            getCurrentSession().close();
            currentSession = null;
        } catch (JMSException e) {
            throw new UnknownConnectionException(e);
        }
    }

    /**
     * Rather than rolling the session back, republishes the current message on queueIn with
     * nbTentatives raised by one and commits; for example with a limit of 5, a message at 2 goes
     * back at 3 keeping DTDAssocie, while one at 4 goes back at 5 with its DTDAssocie value moved
     * to ERROR.
     */
    public void rollbackTrans()
        throws UnknownConnectionException {
        try {
            if (currentMessage != null) {
                /* Récupérer le nombre de tentatives (si non existant c'est la 1ère donc rollbackNumber=0)*/
                int rollbackNumber = 0;
                // A message read for the first time has no counter, so it counts as 0 and goes
                // back with 1.
                if (currentMessage.propertyExists(ROLLBACK_NUMBER)) {
                    rollbackNumber = currentMessage.getIntProperty(ROLLBACK_NUMBER);
                }
                String dtdAssocie = currentMessage.getStringProperty(DTD_ASSOCIE);

                /* Récupérer les autres propriétés du message et les mettre dans une liste  */

                ArrayList<String> newListKey = new ArrayList<String> ();
                // Every property but DTDAssocie is remembered with its value before the properties
                // are wiped; hm keeps older entries too, but only names in newListKey are written
                // back.
                Enumeration e = currentMessage.getPropertyNames();
                while (e.hasMoreElements()) {
                    String propertyName = (String) e.nextElement();
                    Object propertyValue = currentMessage.getObjectProperty(propertyName);
                    // Je ne mets pas dans la liste héritée le message DTDAssocie car je vais le modifier si erreur à la fin
                    if (!DTD_ASSOCIE.equals(propertyName)) {
                        hm.put(propertyName, propertyValue);
                        newListKey.add(propertyName);
                    }
                }
                /* Supprimer les propriétés existantes dans le message  */
                currentMessage.clearProperties();
                currentMessage.setIntProperty(ROLLBACK_NUMBER, ++rollbackNumber);

                if (rollbackNumber >= getMaxTentativeNumber()) {
                    setProperties(newListKey, dtdAssocie, true); // je mets ERROR
                } else {
                    setProperties(newListKey, dtdAssocie, false);
                }

                // Only text messages are republished and committed; for other types the properties
                // are reset but nothing is sent.
                if (currentMessage instanceof TextMessage) {
                    resendMessage((TextMessage)currentMessage); // Je le republie
                    commitTrans(); // Je valide l'erreur signalée ou la relecture
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new UnknownConnectionException(e);
        }
    }
    
    /**
     * Same as rollbackTrans, but the session stays open: the message is re-sent to the input
     * queue, and the session is neither closed nor left by the connection
     * @throws UnknownConnectionException
     */
    public void rollbackTransWithoutCommit()
        throws UnknownConnectionException {
        try {
            if (currentMessage != null) {
                /* Récupérer le nombre de tentatives (si non existant c'est la 1ère donc rollbackNumber=0)*/
                int rollbackNumber = 0;
                if (currentMessage.propertyExists(ROLLBACK_NUMBER)) {
                    rollbackNumber = currentMessage.getIntProperty(ROLLBACK_NUMBER);
                }
                String dtdAssocie = currentMessage.getStringProperty(DTD_ASSOCIE);

                /* Récupérer les autres propriétés du message et les mettre dans une liste  */

                ArrayList<String> newListKey = new ArrayList<String> ();
                Enumeration e = currentMessage.getPropertyNames();
                while (e.hasMoreElements()) {
                    String propertyName = (String) e.nextElement();
                    Object propertyValue = currentMessage.getObjectProperty(propertyName);
                    // Je ne mets pas dans la liste héritée le message DTDAssocie car je vais le modifier si erreur à la fin
                    if (!DTD_ASSOCIE.equals(propertyName)) {
                        hm.put(propertyName, propertyValue);
                        newListKey.add(propertyName);
                    }
                }
                /* Supprimer les propriétés existantes dans le message  */
                currentMessage.clearProperties();
                currentMessage.setIntProperty(ROLLBACK_NUMBER, ++rollbackNumber);

                if (rollbackNumber >= getMaxTentativeNumber()) {
                    setProperties(newListKey, dtdAssocie, true); // je mets ERROR
                } else {
                    setProperties(newListKey, dtdAssocie, false);
                }

                if (currentMessage instanceof TextMessage) {
                    resendMessage((TextMessage)currentMessage); // Je le republie
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new UnknownConnectionException(e);
        }
    }

    /**
     * Replaces listKey with the rollback's own name list, so after this call listKey no longer
     * mirrors the last receive.
     */
    private void setProperties(ArrayList<String> listKeyParam, String dtdAssocie, boolean enErreur)
        throws javax.jms.JMSException {
        listKey = listKeyParam;
        setProperties(dtdAssocie, enErreur);
    }

    /**
     * Writes DTDAssocie, or ERROR when the retry limit is reached, then copies the remembered
     * String and Integer properties back onto currentMessage; values of other types are not
     * written back.
     */
    private void setProperties(String dtdAssocie, boolean enErreur)
        throws javax.jms.JMSException {
        // le message DTDAssocie ou si échec ERROR est le premier
        if (enErreur) {
            currentMessage.setStringProperty(ERROR, dtdAssocie);
        } else {
            currentMessage.setStringProperty(DTD_ASSOCIE, dtdAssocie);
        }

        // Ajouter les autres propriétés
        Iterator it = listKey.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            // DTDAssocie is skipped because it was written, or replaced by ERROR, just above.
            if (!DTD_ASSOCIE.equals(name)) {
                if (hm.get(name) instanceof String) {
                    if (!enErreur) {
                        currentMessage.setStringProperty(name, (String) hm.get(name));
                    } else if (enErreur && !DTD_ASSOCIE.equals(name)) {
                        currentMessage.setStringProperty(name, (String) hm.get(name));
                    }
                } else if (hm.get(name) instanceof Integer) {
                    // The retry counter is taken from the value saved before clearing and raised
                    // by one, so a saved 2 becomes 3, the same value the caller has just set.
                    int temp = ( (Integer) hm.get(name)).intValue();
                    if (ROLLBACK_NUMBER.equals(name)) {
                        currentMessage.setIntProperty(name, ++temp);
                    } else {
                        currentMessage.setIntProperty(name, temp);
                    }
                }
            }
        }
    }

    /**
     * Turns each child record into a name to value entry; two child records with the same name
     * leave only the value read last.
     */
    private HashMap<String, Object> extractProperties(Record r) {
        HashMap<String, Object> res = new HashMap<String, Object>();

        Map properties = r.getRecords();
        Iterator it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Record rec = (Record) e.getValue();

            res.put(rec.getName(), rec.getValue());
        }

        return res;
    }

    /**
     * Set the properties for the <code>text</code> message to be send with the element of the <code>properties</code> HashMap,
     * otherwise do nothing. The key of the map is the property name, the value is the property value, and their type depend on the
     * real object type. Each object of the map, corresponding to a property value, must another primitive type according to table below.<br>
     * <table border="1">
     * <tr>
     * <th>Object type</th>
     * <th>Message property</th>
     * </tr>
     * <tr>
     * <td>java.lang.Boolean</td>
     * <td>boolean</td>
     * </tr>
     * <tr>
     * <td>java.lang.Byte</td>
     * <td>byte</td>
     * </tr>
     * <tr>
     * <td>java.lang.Double</td>
     * <td>double</td>
     * </tr>
     * <tr>
     * <td>java.lang.Float</td>
     * <td>float</td>
     * </tr>
     * <tr>
     * <td>java.lang.Integer</td>
     * <td>int</td>
     * </tr>
     * <tr>
     * <td>java.lang.Long</td>
     * <td>long</td>
     * </tr>
     * <tr>
     * <td>java.lang.Short</td>
     * <td>short</td>
     * </tr>
     * <tr>
     * <td>java.lang.String</td>
     * <td>String</td>
     * </tr>
     * <tr>
     * <td>Object out of the list above</td>
     * <td>Object</td>
     * </tr>
     * </table>
     */
    public void setProperties(TextMessage text, HashMap properties)
        throws javax.jms.JMSException {
        // A null or empty map leaves the message without extra properties.
        if ( (properties != null) && (properties.size() > 0)) {
            Iterator it = properties.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                Object value = e.getValue();

                if (value instanceof Boolean) {
                    text.setBooleanProperty(e.getKey().toString(), ( (Boolean) value).booleanValue());
                } else if (value instanceof Byte) {
                    text.setByteProperty(e.getKey().toString(), ( (Byte) value).byteValue());
                } else if (value instanceof Double) {
                    text.setDoubleProperty(e.getKey().toString(), ( (Double) value).doubleValue());
                } else if (value instanceof Float) {
                    text.setFloatProperty(e.getKey().toString(), ( (Float) value).floatValue());
                } else if (value instanceof Integer) {
                    text.setIntProperty(e.getKey().toString(), ( (Integer) value).intValue());
                } else if (value instanceof Long) {
                    text.setLongProperty(e.getKey().toString(), ( (Long) value).longValue());
                } else if (value instanceof Short) {
                    text.setShortProperty(e.getKey().toString(), ( (Short) value).shortValue());
                } else if (value instanceof String) {
                    text.setStringProperty(e.getKey().toString(), (String) value);
                } else {
                    // Under JMS only wrapper types and String are valid object properties, so any
                    // other value makes this call throw.
                    text.setObjectProperty(e.getKey().toString(), value);
                }
            }
        }
    }

    public ExceptionListener getExceptionListener() {
        return exceptionLsnr;
    }

    /**
     * The listener is only called from onException, after the connection has been closed.
     */
    public void setExceptionListener(ExceptionListener exceptionLsnr) {
        this.exceptionLsnr = exceptionLsnr;
    }
}
