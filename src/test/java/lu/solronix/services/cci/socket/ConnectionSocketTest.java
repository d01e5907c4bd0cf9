/*
 * Tests ConnectionSocket in listen and send modes, and a ConnectionListenerThread that wraps one,
 * over real loopback sockets. The helpers build a listening connection on a free port, write
 * ISO-8859-1 text to that port, and poll a condition for up to five seconds. listenOnce runs one
 * full cycle: start the listener, wait for status 1, send a message, take the record handed to the
 * message listener from a queue, then stop and check the shutdown. Order matters here, because
 * text sent before the listener reaches status 1 has nothing listening for it.
 */
package lu.solronix.services.cci.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import lu.solronix.services.cci.ConnectionListenerThread;
import lu.solronix.services.cci.Record;
import lu.solronix.services.cci.UnknownConnectionException;

public class ConnectionSocketTest {

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before returning so a
     * test can bind that port itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static ConnectionSocket listening(final int port) {
        final ConnectionSocket conn = new ConnectionSocket("sock");
        conn.addProperty("action", "listen");
        conn.addProperty("port", String.valueOf(port));
        // The receive test relies on this timeout running out while nothing is sent.
        conn.addProperty("timeout", "300");
        return conn;
    }

    private static void sendTo(final int port, final String text) throws Exception {
        try (Socket client = new Socket("127.0.0.1", port); OutputStream out = client.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Returns quietly once 5000 ms have passed, even if the condition is still false; the callers'
     * own assertions then report the failure.
     */
    private static void waitUntil(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Starts the listener, sends one message to its socket, stops it, gives the record handed on. */
    private static Record listenOnce(final ConnectionListenerThread listener, final int port,
            final BlockingQueue<Record> got) throws Exception {
        listener.start();
        waitUntil(() -> listener.getListenerStatus() == 1);
        sendTo(port, "<cmd>go</cmd>");
        // Gives null after five seconds if no record arrives, and callers then fail on the null.
        final Record record = got.poll(5, TimeUnit.SECONDS);
        listener.stop();
        // Gives stop time to close the connection before the status and connection state are
        // asserted.
        waitUntil(() -> !listener.getConnection().isConnected());
        assertEquals(0, listener.getListenerStatus());
        assertFalse(listener.getConnection().isConnected());
        return record;
    }

    @Test
    public void listenerHandsEachMessageOnWithItsEventId() throws Exception {
        final int port = freePort();
        final ConnectionListenerThread listener = new ConnectionListenerThread("lsnr", listening(port));
        listener.setDelay(10);
        listener.setEventIdTag("DTDAssocie");
        listener.setEventIdByDefault("defaut");
        final BlockingQueue<Record> got = new LinkedBlockingQueue<Record>();
        // Every record the listener hands on is added to the queue that listenOnce polls.
        listener.addMessageListener(got::add);
        final Record tagged = listenOnce(listener, port, got);
        assertEquals("<cmd>go</cmd>", tagged.getValue());
        assertEquals("lsnr", tagged.getName());
        assertEquals("AlertApiCommand", tagged.getEventId());
        // started again after its stop
        listener.setEventIdTag("absent");
        // No tag named "absent" occurs in the message, so the event id set as the default is
        // expected; restarting on the same port also shows the first stop released it.
        assertEquals("defaut", listenOnce(listener, port, got).getEventId());
    }

    @Test
    public void receiveGivesNullOnTimeoutAndOnEmptyMessage() throws Exception {
        final int port = freePort();
        final ConnectionSocket conn = listening(port);
        conn.connect();
        try {
            assertNull(conn.receive());
            // A message of only spaces is expected to give null, the same as a timeout.
            sendTo(port, "  ");
            assertNull(conn.receive());
        } finally {
            assertTrue(conn.disconnect());
        }
    }

    @Test
    public void listenModeRequiresTimeoutAndSendModeDoesNot() throws Exception {
        final ConnectionSocket conn = listening(freePort());
        // In listen mode, isCorrect(false) must throw once the timeout is removed, while the
        // sender below, which has no timeout, passes.
        conn.removeProperty("timeout");
        try {
            conn.isCorrect(false);
            fail();
        } catch (final UnknownConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'timeout' DOIT être défini"));
        }
        // The open server socket gives the sender a port to connect to, and it stays open until
        // after disconnect.
        try (ServerSocket server = new ServerSocket(0)) {
            final ConnectionSocket sender = new ConnectionSocket("send");
            sender.addProperty("action", "send");
            sender.addProperty("servername", "127.0.0.1");
            sender.addProperty("port", String.valueOf(server.getLocalPort()));
            assertTrue(sender.isCorrect(false));
            sender.connect();
            assertTrue(sender.isConnected());
            sender.disconnect();
        }
    }
}
