package lu.solronix.services.cci.http;

import java.net.HttpURLConnection;

/**
 * Keeps the cookies of an HTTP connection; the caller hands in the class.
 */
public interface CookieHandler {

    /**
     * Gives the cookies to send with a request.
     *
     * @param url the URL of the request
     * @param sending true when the cookies go with a request being sent
     * @return the value of the Cookie header, or null if none
     */
    String get(String url, boolean sending);

    /**
     * Takes the cookies of an answer.
     *
     * @param conn the connection that received the answer
     */
    void put(HttpURLConnection conn);
}
