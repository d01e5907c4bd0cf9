/*
 * Listens for one message on a local socket and prints it. A socket connection is set to listen
 * mode on a free local port, and a listener thread polls it and prints the event id and value of
 * each record. Once the socket reports it is connected, a client writes one XML fragment to it,
 * and the listener is stopped a second later.
 */
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import lu.solronix.services.cci.ConnectionListenerThread;
import lu.solronix.services.cci.socket.ConnectionSocket;

/**
 * Example: a socket connection in listen mode, polled by a listener thread
 * whose recipient prints each record it gets.
 */
public class SocketListenerExample {

    public static void main(final String[] args) throws Exception {
        final int port;
        // Port 0 lets the system pick a free port, and the socket is closed at once so that the
        // connection can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final ConnectionSocket socket = new ConnectionSocket("exemple");
        socket.addProperty("action", "listen");
        socket.addProperty("port", String.valueOf(port));
        socket.addProperty("timeout", "500");
        socket.isCorrect(false);

        final ConnectionListenerThread listener = new ConnectionListenerThread("exemple", socket);
        listener.setDelay(100);
        listener.setEventIdTag("DTDAssocie");
        listener.addMessageListener(record -> System.out.println("Reçu [" + record.getEventId()
                + "] : " + record.getValue()));
        listener.start();

        // A client that connects before the listener has opened the socket would be refused, so
        // wait until it is connected.
        while (!socket.isConnected()) {
            Thread.sleep(50);
        }
        try (Socket client = new Socket("127.0.0.1", port);
                OutputStream out = client.getOutputStream()) {
            out.write("<alerte>bonjour</alerte>".getBytes(StandardCharsets.ISO_8859_1));
        }
        // This pause gives the listener thread time to receive and print the record before stop.
        Thread.sleep(1000);
        listener.stop();
    }
}
