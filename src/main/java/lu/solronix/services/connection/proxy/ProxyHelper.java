package lu.solronix.services.connection.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.Map;

import lu.solronix.services.util.StringExtended;

/**
 * Sets the proxy of the JVM and its credentials.
 */
public final class ProxyHelper {

    /** The header carrying the proxy credentials. */
    public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

    private ProxyHelper() {
    }

    /**
     * Sets the JVM's proxy for HTTP.
     *
     * @param host the proxy host
     * @param port the proxy port
     * @param user the proxy user (may be null)
     * @param password the proxy password
     * @param ntlmDomain the NTLM domain (may be null)
     */
    public static void setHTTP_Proxy(final String host, final String port, final String user,
            final String password, final String ntlmDomain) {
        setProxy("http", host, port, user, password, ntlmDomain);
    }

    /**
     * Sets the JVM's proxy for HTTPS.
     *
     * @param host the proxy host
     * @param port the proxy port
     * @param user the proxy user (may be null)
     * @param password the proxy password
     * @param ntlmDomain the NTLM domain (may be null)
     */
    public static void setHTTPS_Proxy(final String host, final String port, final String user,
            final String password, final String ntlmDomain) {
        setProxy("https", host, port, user, password, ntlmDomain);
    }

    private static void setProxy(final String protocol, final String host, final String port,
            final String user, final String password, final String ntlmDomain) {
        // These are JVM-wide system properties, so they apply to every later connection that uses
        // the default proxy selection.
        System.setProperty(protocol + ".proxyHost", host);
        System.setProperty(protocol + ".proxyPort", port);
        // The domain is always set under the "http." prefix, for HTTPS too. Without a domain, any
        // earlier value stays.
        if (!StringExtended.isStringNull(ntlmDomain)) {
            System.setProperty("http.auth.ntlm.domain", ntlmDomain);
        }
        // Without a user, the default Authenticator is left as it was.
        if (!StringExtended.isStringNull(user)) {
            // A null password becomes an empty one.
            final PasswordAuthentication credentials = new PasswordAuthentication(user,
                    password == null ? new char[0] : password.toCharArray());
            // This replaces the default Authenticator for the whole JVM, and a later call replaces
            // it again.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Only proxy challenges get the credentials; server challenges get null.
                    return getRequestorType() == RequestorType.PROXY ? credentials : null;
                }
            });
        }
    }

    /**
     * Builds the header carrying the proxy credentials.
     *
     * @param user the proxy user
     * @param password the proxy password
     * @return the {@code Proxy-Authorization: Basic ...} header, or null without a user
     */
    public static Map.Entry<String, String> buildUserAuthentificationProperty(final String user,
            final String password) {
        if (StringExtended.isStringNull(user)) {
            return null;
        }
        // For example, user "u" with a null password gives "u:", which encodes to "dTo=".
        final String credentials = user + ":" + (password == null ? "" : password);
        return new AbstractMap.SimpleEntry<String, String>(PROXY_AUTHORIZATION, "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Puts the proxy credentials on a connection.
     *
     * @param user the proxy user (nothing is done without one)
     * @param password the proxy password
     * @param conn the connection
     */
    public static void setUserPassword(final String user, final String password,
            final URLConnection conn) {
        final Map.Entry<String, String> header = buildUserAuthentificationProperty(user, password);
        // Without a user, no header is set.
        if (header != null) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
    }
}
