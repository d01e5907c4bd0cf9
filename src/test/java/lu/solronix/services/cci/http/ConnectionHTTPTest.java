/*
 * Drives ConnectionHTTP against an in-process HTTP server bound to a free local port. The server
 * handler records the last exchange and its body. It then answers with the status code, content
 * type, body and optional Set-Cookie header held in volatile fields, which each test sets before
 * calling the connection. Sent multipart bodies are parsed back with MultipartParser to check
 * their parts, order and content. The tests cover sending, error codes, multipart and plain
 * answers, retries on an unreachable server, cookies, a proxy with basic credentials and the
 * computed body size.
 */
package lu.solronix.services.cci.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lu.solronix.services.cci.FileRecord;
import lu.solronix.services.cci.Record;
import lu.solronix.services.cci.UnknownConnectionException;
import lu.solronix.services.cci.exceptions.ReturnCodeException;
import lu.solronix.services.cci.http.multipart.MultiPartRecord;
import lu.solronix.services.cci.http.multipart.MultipartParser;

public class ConnectionHTTPTest {

    /**
     * An accented letter takes two bytes in UTF-8, so this checks that raw bytes arrive unchanged.
     */
    private static final byte[] UTF8 = "é".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Volatile because the handler runs on a server thread, while the test thread writes the
     * answer fields and reads the recorded request.
     */
    private volatile HttpExchange last;
    private volatile byte[] lastBody;
    private volatile int code = 200;
    private volatile String answerType = "text/plain";
    private volatile byte[] answer = "pong".getBytes(StandardCharsets.UTF_8);
    private volatile String setCookie;

    /** A caller's cookie handler: keeps the last cookie that the server set. */
    public static class LastCookie implements CookieHandler {
        private String cookie;

        /**
         * Returns the stored cookie whatever the URL and direction. put replaces it only when an
         * answer has a Set-Cookie header, so an answer without one keeps the earlier cookie.
         */
        @Override
        public String get(final String url, final boolean sending) {
            return cookie;
        }

        @Override
        public void put(final HttpURLConnection conn) {
            final String value = conn.getHeaderField("Set-Cookie");
            if (value != null) {
                cookie = value;
            }
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole body is read before answering, so lastBody holds the complete request when
            // the test inspects it.
            lastBody = exchange.getRequestBody().readAllBytes();
            last = exchange;
            exchange.getResponseHeaders().add("Content-Type", answerType);
            if (setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            }
            // The declared length is the answer's byte count, so the client reads exactly the body
            // the test set.
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A connection is built from properties only: the path /recv, no proxy, and the temporary
     * folder as working directory.
     */
    private ConnectionHTTP connection(final String servername, final int port) {
        final ConnectionHTTP conn = new ConnectionHTTP("http");
        conn.addProperty("servername", servername);
        conn.addProperty("port", String.valueOf(port));
        conn.addProperty("url", "/recv");
        conn.addProperty("proxyRequired", "false");
        conn.addProperty("tempDirectory", tmp.getRoot().getPath());
        return conn;
    }

    private ConnectionHTTP connection() {
        return connection("127.0.0.1", server.getAddress().getPort());
    }

    /**
     * The boundary is the text after '=' in Content-Type. It is prefixed with "--" to give the
     * delimiter line the parser looks for.
     */
    private Map<String, FileRecord> receivedParts() throws IOException {
        final String type = last.getRequestHeaders().getFirst("Content-Type");
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        return new MultipartParser(new ByteArrayInputStream(lastBody),
                "--" + type.substring(type.indexOf('=') + 1), null).getRecords();
    }

    /**
     * Two text fields and two files: one file given by the path of a file holding "texte", and one
     * given directly as bytes.
     */
    private MultiPartRecord form() throws IOException {
        final MultiPartRecord record = new MultiPartRecord("form");
        record.addField(new Record("nom", "Dupont"));
        record.addField(new Record("ville", "Luxembourg"));
        final File file = new File(tmp.getRoot(), "doc.txt");
        Files.write(file.toPath(), "texte".getBytes(StandardCharsets.UTF_8));
        record.addFile(new Record("chemin", file.getPath()));
        record.addFile(new Record("octets", UTF8));
        return record;
    }

    @Test
    public void sendPostsFieldsFilesAndGetParameters() throws Exception {
        final ConnectionHTTP conn = connection();
        final MultiPartRecord record = form();
        // A third file part comes from a stream. The GET parameter's space and ampersand must
        // reach the query encoded as '+' and %26.
        record.addFile(new Record("flux", new ByteArrayInputStream(new byte[] {1, 2, 3})));
        conn.addHttpGetParameter("q", "a b&c");
        conn.send(record);

        assertEquals("POST", last.getRequestMethod());
        assertEquals("q=a+b%26c", last.getRequestURI().getRawQuery());
        final Map<String, FileRecord> parts = receivedParts();
        // Parts arrive in the order they were added: fields first, then files.
        assertEquals(List.of("nom", "ville", "chemin", "octets", "flux"), List.copyOf(parts.keySet()));
        assertArrayEquals("Dupont".getBytes(StandardCharsets.UTF_8), parts.get("nom").getContent());
        assertArrayEquals("texte".getBytes(StandardCharsets.UTF_8), parts.get("chemin").getContent());
        assertArrayEquals(UTF8, parts.get("octets").getContent());
        assertArrayEquals(new byte[] {1, 2, 3}, parts.get("flux").getContent());
        final String body = new String(lastBody, StandardCharsets.UTF_8);
        // A part read from a path carries the file's own name and text/plain. A part given as
        // bytes uses its field name as filename, with application/octet-stream.
        assertTrue(body.contains("name=\"chemin\"; filename=\"doc.txt\"\r\nContent-Type: text/plain"));
        assertTrue(body.contains("name=\"octets\"; filename=\"octets\"\r\nContent-Type: application/octet-stream"));
    }

    @Test
    public void sendFailsOnAnErrorCode() throws Exception {
        // A 500 status surfaces as UnknownConnectionException wrapping ReturnCodeException. Then,
        // with a 200 status, a file part whose path does not exist fails with a message naming
        // that path.
        code = 500;
        try {
            connection().send(form());
            fail();
        } catch (final UnknownConnectionException e) {
            assertTrue(e.getCause() instanceof ReturnCodeException);
        }
        code = 200;
        final MultiPartRecord missing = form();
        missing.addFile(new Record("absent", new File(tmp.getRoot(), "absent.txt").getPath()));
        try {
            connection().send(missing);
            fail();
        } catch (final UnknownConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("absent.txt"));
        }
    }

    @Test
    public void sendReceiveReadsMultipartAndPlainAnswers() throws Exception {
        final ConnectionHTTP conn = connection();
        answerType = "multipart/form-data; boundary=XyZ";
        // Encoded in ISO-8859-1 so that each character is one byte. The "deux" part keeps its
        // leading and trailing CRLF, so only the CRLF just before the next boundary counts as the
        // delimiter.
        answer = ("--XyZ\r\nContent-Disposition: form-data; name=\"un\"\r\n\r\n1\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"deux\"; filename=\"d.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\r\n2\r\n\r\n--XyZ--\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        final Record multi = conn.sendReceive(form());
        assertTrue(multi instanceof MultiPartRecord);
        assertEquals(List.of("un", "deux"), List.copyOf(multi.getRecords().keySet()));
        assertArrayEquals("1".getBytes(), ((FileRecord) multi.getRecordValue("un")).getContent());
        assertArrayEquals("\r\n2\r\n".getBytes(), ((FileRecord) multi.getRecordValue("deux")).getContent());
        // Both wait counters stay at "0" when the server answers at the first try.
        assertEquals("0", conn.getMessageResume("WAIT1"));
        assertEquals("0", conn.getMessageResume("WAIT60"));

        answerType = "application/xml";
        answer = "<ok/>".getBytes(StandardCharsets.UTF_8);
        // A non-multipart answer comes back as raw bytes in the record value. The request still
        // carried the four form parts.
        assertArrayEquals(answer, (byte[]) conn.sendReceive(form()).getValue());
        assertEquals(4, receivedParts().size());
    }

    @Test
    public void sendReceiveGivesNullWhenTheServerIsDown() throws Exception {
        final ConnectionHTTP conn = connection();
        // With the server stopped and no retry property, sendReceive returns null and no wait is
        // counted.
        server.stop(0);
        assertNull(conn.sendReceive(form()));
        assertEquals("0", conn.getMessageResume("WAIT1"));

        // retries: still unreachable after the first minute's wait, the second wait is interrupted
        conn.addProperty("retryWhileUnreachable", "true");
        // With retries on, the thread is still alive after 63 seconds, just past one minute-long
        // wait. An interrupt must end it within 5 seconds, and the WAIT1 counter then reads "2".
        final MultiPartRecord record = form();
        final Thread retrying = new Thread(() -> conn.sendReceive(record));
        retrying.start();
        retrying.join(63000);
        assertTrue(retrying.isAlive());
        retrying.interrupt();
        retrying.join(5000);
        assertFalse(retrying.isAlive());
        assertEquals("2", conn.getMessageResume("WAIT1"));
    }

    @Test
    public void receivePostsTheParametersProperty() throws Exception {
        final ConnectionHTTP conn = connection();
        // The "a=1;b=2" property is posted by receive as two form parts, a and b, whose values are
        // checked below.
        conn.addProperty("parameters", "a=1;b=2");
        assertArrayEquals("pong".getBytes(StandardCharsets.UTF_8), (byte[]) conn.receive().getValue());
        final Map<String, FileRecord> parts = receivedParts();
        assertArrayEquals("1".getBytes(), parts.get("a").getContent());
        assertArrayEquals("2".getBytes(), parts.get("b").getContent());
    }

    @Test
    public void sendReceiveSpecialSendsAndReturnsTheAnswer() throws Exception {
        // With false, the form is posted and the plain answer bytes come back as the record value.
        final Record answerRecord = connection().sendReceiveSpecial(form(), false);
        assertArrayEquals("pong".getBytes(StandardCharsets.UTF_8), (byte[]) answerRecord.getValue());
        assertEquals(4, receivedParts().size());
    }

    @Test
    public void checkConnectionTellsIfTheServerAnswers() throws Exception {
        final ConnectionHTTP conn = connection();
        // Once the server is down, the boolean argument chooses the outcome: false returns false,
        // and true throws UnknownConnectionException.
        assertTrue(conn.checkConnection(true));
        server.stop(0);
        assertFalse(conn.checkConnection(false));
        try {
            conn.checkConnection(true);
            fail();
        } catch (final UnknownConnectionException expected) {
            // server down
        }
    }

    @Test
    public void cookiesOfAnAnswerGoWithTheNextRequest() throws Exception {
        final ConnectionHTTP conn = connection();
        // init instantiates the class named by cookieHandler. The first request carries no cookie,
        // and the second carries the one set by the first answer.
        conn.addProperty("cookieHandler", LastCookie.class.getName());
        conn.init();
        setCookie = "SESSION=42";
        conn.sendReceive(form());
        assertNull(last.getRequestHeaders().getFirst("Cookie"));
        conn.sendReceive(form());
        assertEquals("SESSION=42", last.getRequestHeaders().getFirst("Cookie"));

        // String does not implement CookieHandler, and CookieHandler is an interface that cannot
        // be instantiated, so init must reject both.
        for (final Class<?> wrong : new Class<?>[] {String.class, CookieHandler.class}) {
            conn.addProperty("cookieHandler", wrong.getName());
            try {
                conn.init();
                fail(wrong.getName());
            } catch (final UnknownConnectionException expected) {
                // not a class implementing CookieHandler
            }
        }
    }

    @Test
    public void proxyReceivesTheRequestWithTheCredentials() throws Exception {
        // The target host is never contacted. The local server acts as the proxy, so it sees an
        // absolute request URI and a Proxy-Authorization header holding user:password in base64.
        final ConnectionHTTP conn = connection("connecteur.example", 8080);
        conn.addProperty("proxyRequired", "true");
        conn.addProperty("proxyHost", "127.0.0.1");
        conn.addProperty("proxyPort", String.valueOf(server.getAddress().getPort()));
        conn.addProperty("proxyUser", "agent");
        conn.addProperty("proxyPassword", "secret");
        try {
            conn.send(form());
        } finally {
            // These settings are JVM-wide, so they are cleared in finally to keep later tests from
            // going through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            Authenticator.setDefault(null);
        }
        assertEquals("http://connecteur.example:8080/recv", last.getRequestURI().toString());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("agent:secret".getBytes()),
                last.getRequestHeaders().getFirst("Proxy-Authorization"));
    }

    @Test
    public void calculatedSizeIsTheByteCountSent() throws Exception {
        final ConnectionHTTP conn = connection();
        final MultiPartRecord record = form();
        // The probe connection only feeds calculateMultiPartSize. The computed size must equal the
        // bytes the server actually received for the same record.
        conn.connect();
        final HttpURLConnection probe = (HttpURLConnection) new URL("http://127.0.0.1:"
                + server.getAddress().getPort() + "/").openConnection();
        probe.setDoOutput(true);
        final long size = conn.calculateMultiPartSize(probe, record);
        conn.send(record);
        assertEquals(lastBody.length, size);
    }

    @Test
    public void aMissingPortIsNamed() {
        final ConnectionHTTP conn = connection();
        // Without a port, isCorrect must throw a message that names it as required.
        conn.removeProperty("port");
        try {
            conn.isCorrect(false);
            fail();
        } catch (final UnknownConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'port' DOIT être défini"));
        }
    }
}
