package lu.solronix.services.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import lu.solronix.services.util.UrlException;

/**
 * URL utilities.
 */
public final class URLHelper {

    private URLHelper() {
    }

    /**
     * Checks that a server is reachable: a server that answers at all is.
     *
     * @param protocol the protocol (http or https)
     * @param host the server name
     * @param port the server port
     * @param headers the headers of the request (an entry may be null)
     * @param throwException true to throw an exception rather than return false
     * @return true if the server answered
     * @throws IOException if the server can't be reached and {@code throwException}
     * @throws UrlException if the URL is not valid
     */
    public static boolean checkURL(final String protocol, final String host, final String port,
            final Map.Entry[] headers, final boolean throwException)
            throws IOException, UrlException {
        final URL url;
        try {
            url = new URL(protocol + "://" + host + ":" + port + "/");
        } catch (final MalformedURLException e) {
            throw new UrlException(e.getMessage(), e);
        }
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The array itself must not be null, but null entries are skipped. Keys and values must be
        // Strings, or the cast fails.
        for (final Map.Entry header : headers) {
            if (header != null) {
                conn.setRequestProperty((String) header.getKey(), (String) header.getValue());
            }
        }
        try {
            // Any response code, even 404 or 500, counts as reachable. Only an I/O failure counts
            // as unreachable.
            conn.getResponseCode();
            return true;
        } catch (final IOException e) {
            if (throwException) {
                throw e;
            }
            return false;
        } finally {
            // The connection is disconnected on every path, including when the exception is
            // rethrown.
            conn.disconnect();
        }
    }
}
