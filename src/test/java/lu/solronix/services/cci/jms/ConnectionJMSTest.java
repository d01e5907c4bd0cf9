/*
 * Runs ConnectionJMS against an embedded, non-persistent broker with two TCP connectors on free
 * ports. The connection under test uses the first connector, and a peer session on the second puts
 * and takes messages. Tests cover sending with message properties, receiving with a selector and
 * whitespace trimming, multipart messages, and correlated request and reply. They also cover
 * transactions that count retries, and a listener whose client connections are dropped under it.
 */
package lu.solronix.services.cci.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lu.solronix.services.cci.ConnectionListenerJMS;
import lu.solronix.services.cci.InvalideConnectionParametersException;
import lu.solronix.services.cci.Record;
import lu.solronix.services.cci.UnknownConnectionException;

import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.QueueConnectionFactory;

public class ConnectionJMSTest {

    private BrokerService broker;
    private javax.jms.Connection peer;
    private Session session;
    private ConnectionJMS conn;

    @Before
    public void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Two connectors, so that dropping the client connections of the first, as the listener
        // test does, leaves the peer session untouched.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        final int port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
        final int peerPort = broker.getTransportConnectors().get(1).getConnectUri().getPort();
        peer = new QueueConnectionFactory("127.0.0.1:" + peerPort).createConnection();
        peer.start();
        session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // As the tests show, the connection reads from IN and writes to OUT.
        conn = new ConnectionJMS("jms");
        conn.addProperty("servername", "127.0.0.1");
        conn.addProperty("port", String.valueOf(port));
        conn.addProperty("user", "u");
        conn.addProperty("pwd", "p");
        conn.addProperty("factory", "QCF");
        conn.addProperty("queueIn", "IN");
        conn.addProperty("queueOut", "OUT");
        conn.addProperty("interval", "30");
        conn.addProperty("timeout", "1000");
    }

    @After
    public void stopBroker() throws Exception {
        conn.disconnect();
        peer.close();
        broker.stop();
    }

    /**
     * Each message carries a DTDAssocie property, which the selectors below filter on.
     */
    private void put(final String queue, final String text, final String dtd) throws JMSException {
        final TextMessage m = session.createTextMessage(text);
        m.setStringProperty("DTDAssocie", dtd);
        session.createProducer(session.createQueue(queue)).send(m);
    }

    private void putMultipart(final String dtd, final String... parts) throws JMSException {
        final MultipartMessage multi = new MultipartMessage();
        for (final String part : parts) {
            multi.addPart(new Part(part));
        }
        // With part number 1, receive returns the second part, counting from zero, as the tests
        // expect.
        multi.setStringProperty("_SvcProcessPartNo", "1");
        multi.setStringProperty("DTDAssocie", dtd);
        session.createProducer(session.createQueue("IN")).send(multi);
    }

    /**
     * Waits up to two seconds and gives null if nothing arrives. The consumer is closed, so it
     * cannot take messages meant for later calls.
     */
    private TextMessage take(final String queue) throws JMSException {
        final MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
        try {
            return (TextMessage) consumer.receive(2000);
        } finally {
            consumer.close();
        }
    }

    @Test
    public void sendPutsATextMessageWithItsProperties() throws Exception {
        // Sub-records become message properties typed by their value, one string and one int.
        // Without pwd the send fails before anything is put.
        final Record record = new Record("r", "<ordre/>");
        record.addRecord(new Record("DTDAssocie", "Ordre"));
        record.addRecord(new Record("nombre", 42));
        conn.removeProperty("pwd");
        try {
            conn.send(record);
            fail();
        } catch (final UnknownConnectionException expected) {
            // no connection without the password
        }
        conn.addProperty("pwd", "p");
        conn.send(record);
        final TextMessage m = take("OUT");
        assertEquals("<ordre/>", m.getText());
        assertEquals("Ordre", m.getStringProperty("DTDAssocie"));
        assertEquals(42, m.getIntProperty("nombre"));
    }

    @Test
    public void receiveTrimsTheMessageAndHonoursTheSelector() throws Exception {
        // The selector skips the first message, so "<c> </c>" comes first and is trimmed around
        // '>' to "<c></c>". An unfiltered receive then gets the skipped message, and an empty
        // queue gives null.
        put("IN", "<a>\n  <b>x</b>\n</a>\n", "Autre");
        put("IN", "<c> </c>", "Ordre");
        final Record r = conn.receive("DTDAssocie = 'Ordre'");
        assertEquals("<c></c>", r.getValue());
        assertEquals("Ordre", r.getRecordValue("DTDAssocie").getValue());
        assertEquals("<a><b>x</b></a>", conn.receive().getValue());
        assertNull(conn.receive());

        putMultipart("Ordre", "<zero/>", "<un>\n</un>", "<deux/>");
        final Record multi = conn.receive();
        assertEquals("<un></un>", multi.getValue());
        assertEquals("Ordre", multi.getRecordValue("DTDAssocie").getValue());
        assertEquals(2, multi.getRecords().size());
    }

    @Test
    public void trimMsgTrimsAroundEachClosingBracket() {
        // Spaces and line breaks after each closing bracket are removed and the ends are trimmed.
        // Text with no bracket only loses its outer spaces.
        assertEquals("<a><b/>", ConnectionJMS.trimMsg("<a> <b/>\n"));
        assertEquals("<a>x</a>", ConnectionJMS.trimMsg("  <a>x</a>"));
        assertEquals("sans balise", ConnectionJMS.trimMsg(" sans balise "));
    }

    @Test
    public void sendReceiveTakesTheCorrelatedAnswer() throws Exception {
        // The responder first sends an uncorrelated message, then one whose correlation ID is the
        // request's message ID. sendReceive must skip the first and return the second.
        final MessageConsumer responder = session.createConsumer(session.createQueue("OUT"));
        final MessageProducer replies = session.createProducer(session.createQueue("IN"));
        responder.setMessageListener(request -> {
            try {
                replies.send(session.createTextMessage("<autre/>"));
                final TextMessage answer = session.createTextMessage("<reponse/>");
                answer.setJMSCorrelationID(request.getJMSMessageID());
                replies.send(answer);
            } catch (final JMSException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("<reponse/>", conn.sendReceive(new Record("r", "<demande/>")).getValue());
    }

    @Test
    public void transactionCommitsOrPutsTheMessageBack() throws Exception {
        conn.addProperty("transaction", "true");
        conn.addProperty("maxTentativeNb", "2");
        // Receiving then committing consumes the message. A further commit with nothing received
        // is accepted.
        put("IN", "<un/>", "Ordre");
        conn.beginTrans();
        assertEquals("<un/>", conn.receive().getValue());
        conn.commitTrans();
        assertNull(conn.receive());
        conn.commitTrans();

        put("IN", "<deux/>", "Ordre");
        // Each rollbackTransWithoutCommit followed by commitTrans puts the message back. With
        // maxTentativeNb at 2, after two tries it sits on IN with nbTentatives 2, and ERROR holds
        // the old DTDAssocie value while DTDAssocie is gone.
        for (int tentative = 1; tentative <= 2; tentative++) {
            conn.beginTrans();
            assertEquals("<deux/>", conn.receive().getValue());
            conn.rollbackTransWithoutCommit();
            conn.commitTrans();
        }
        final TextMessage back = take("IN");
        assertEquals(2, back.getIntProperty("nbTentatives"));
        assertEquals("Ordre", back.getStringProperty("ERROR"));
        assertFalse(back.propertyExists("DTDAssocie"));

        put("IN", "<trois/>", "Ordre");
        conn.beginTrans();
        assertEquals("<trois/>", conn.receive().getValue());
        // A plain rollbackTrans returns the message to IN with nbTentatives 1.
        conn.rollbackTrans();
        assertEquals(1, take("IN").getIntProperty("nbTentatives"));

        conn.beginTrans();
        // Both sends made inside the transaction reach OUT in order once it is committed.
        conn.send(new Record("r", "<a/>"));
        conn.send(new Record("r", "<b/>"));
        conn.commitTrans();
        assertEquals("<a/>", take("OUT").getText());
        assertEquals("<b/>", take("OUT").getText());
    }

    @Test(expected = InvalideConnectionParametersException.class)
    public void connectNeedsTheServerName() throws Exception {
        // connect refuses a missing servername with InvalideConnectionParametersException.
        conn.removeProperty("servername");
        conn.connect();
    }

    @Test
    public void listenerHandsOnEachMessageAndGetsAFailedOneAgain() throws Exception {
        conn.addProperty("transaction", "true");
        conn.addProperty("selector", "DTDAssocie = 'Ordre'");
        // Records take the listener's name and their DTDAssocie value as event id. The handler
        // throws on the first "<echec/>", which has no nbTentatives, so that message comes back
        // once more with nbTentatives 1.
        final ConnectionListenerJMS listener = new ConnectionListenerJMS("lsnr", conn);
        listener.setEventIdTag("DTDAssocie");
        final BlockingQueue<Record> got = new LinkedBlockingQueue<Record>();
        listener.addMessageListener(record -> {
            got.add(record);
            if ("<echec/>".equals(record.getValue()) && record.getRecordValue("nbTentatives") == null) {
                throw new IllegalStateException("échec voulu");
            }
        });
        listener.start();
        // Stopping every broker-side connection on the first connector cuts the listener's link
        // before the messages below are put. Receiving them anyway shows the listener reconnects.
        for (final TransportConnection client : broker.getTransportConnectors().get(0).getConnections()) {
            client.stop();
        }

        // The "Autre" message does not match the selector, so it stays on IN and is taken at the
        // end.
        put("IN", "<autre/>", "Autre");
        put("IN", "<ordre/>", "Ordre");
        final Record first = got.poll(5, TimeUnit.SECONDS);
        assertEquals("<ordre/>", first.getValue());
        assertEquals("Ordre", first.getEventId());
        assertEquals("lsnr", first.getName());

        putMultipart("Ordre", "<zero/>", "<un>\n</un>");
        assertEquals("<un></un>", got.poll(5, TimeUnit.SECONDS).getValue());

        put("IN", "<echec/>", "Ordre");
        assertNull(got.poll(5, TimeUnit.SECONDS).getRecordValue("nbTentatives"));
        assertEquals(1, got.poll(5, TimeUnit.SECONDS).getRecordValue("nbTentatives").getValue());

        listener.stop();
        // Stopping the listener also disconnects the connection, and no record was handed on
        // beyond those polled.
        assertFalse(conn.isConnected());
        assertEquals("<autre/>", take("IN").getText());
        assertTrue(got.isEmpty());
    }
}
