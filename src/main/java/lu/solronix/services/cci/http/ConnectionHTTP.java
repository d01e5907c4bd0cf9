/*
 * Sends multipart POST requests over HttpURLConnection and reads back either a multipart response,
 * split into file records, or the raw response bytes. Server, port, path, proxy, timeouts and an
 * optional cookie handler class are read from the inherited connection properties. reconnect opens
 * a fresh connection, generates a boundary and sets headers, proxy and timeouts; send then writes
 * the body with that same boundary and checks the status code, and receive reads the answer from
 * that same connection. The two calls therefore share currentConnection and currentBoundary and
 * must run in that order. sendReceive wraps the pair with an optional retry schedule and stores
 * how many waits of each length it made as properties.
 */
package lu.solronix.services.cci.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import lu.solronix.services.cci.ConnectionImpl;
import lu.solronix.services.cci.FileRecord;
import lu.solronix.services.cci.Record;
import lu.solronix.services.cci.UnknownConnectionException;
import lu.solronix.services.cci.exceptions.EncodingException;
import lu.solronix.services.cci.exceptions.ParameterException;
import lu.solronix.services.cci.exceptions.ProxyException;
import lu.solronix.services.cci.exceptions.ReturnCodeException;
import lu.solronix.services.cci.http.multipart.MultiPartFormOutputStream;
import lu.solronix.services.cci.http.multipart.MultiPartRecord;
import lu.solronix.services.cci.http.multipart.MultipartParser;
import lu.solronix.services.connection.URLHelper;
import lu.solronix.services.connection.proxy.ProxyHelper;
import lu.solronix.services.log.Log;
import lu.solronix.services.log.LogFactory;
import lu.solronix.services.reflect.ClassHelper;
import lu.solronix.services.util.StringExtended;
import lu.solronix.services.util.UrlException;

import org.apache.commons.io.IOUtils;

public class ConnectionHTTP extends ConnectionImpl {

  /**
   * Written as the value of the 10, 30 and 60 minute counters by sendReceiveSpecial, which only
   * ever waits one minute.
   */
  private static final String       ZERO                    = "0";
  private static final String       UTF_8                   = "UTF-8";
  /**
   * Property names under which sendReceive and sendReceiveSpecial record how many waits of each
   * length they made. Each call overwrites the values left by the previous call.
   */
  private final static String       WAIT60                  = "WAIT60";
  private final static String       WAIT30                  = "WAIT30";
  private final static String       WAIT10                  = "WAIT10";
  private final static String       WAIT1                   = "WAIT1";
  /** The log. */
  private static Log                log                     = LogFactory.getLog(ConnectionHTTP.class);
  /**
   * Default value of protocol; also compared by setProxy to choose the HTTP proxy setter.
   */
  public static final String        HTTP_PROTOCOL           = "http";
  public static final String        HTTPS_PROTOCOL          = "https";
  public static final String        PROXY_TYPE_HTTP         = "http";
  public static final String        PROXY_TYPE_HTTPS        = "https";
  /**
   * Keys of the connection properties read through getProperty: buildUrl joins servername, port
   * and url in that order, so url is expected to start with the path separator.
   */
  public static final String        HTTP_SERVERNAME         = "servername";
  public static final String        HTTP_PORT               = "port";
  public static final String        HTTP_URL                = "url";
  public static final String        HTTP_SESSIONIDTAG       = "sessionidtag";
  public static final String        HTTP_PARAMETERS         = "parameters";
  /**
   * Proxy settings; only used when proxyRequired is the text true, and then for both ProxyHelper
   * setup and per-connection credentials.
   */
  public static final String        HTTP_PARAM_PROXY_REQUIRED = "proxyRequired";
  public static final String        HTTP_PARAM_PROXY_HOST   = "proxyHost";
  public static final String        HTTP_PARAM_PROXY_PORT   = "proxyPort";
  public static final String        HTTP_PARAM_PROXY_USER   = "proxyUser";
  public static final String        HTTP_PARAM_PROXY_PASSWORD = "proxyPassword";
  public static final String        HTTP_PARAM_PROXY_DOMAIN_NTLM = "proxyDomainNTLM";
  /**
   * Holds a fully qualified class name that init loads and instantiates as the CookieHandler.
   */
  public static final String        HTTP_COOKIE_MANAGER = "cookieHandler";

  /**
   * Constante pour la valeur par défaut de la methode d'envois http : POST
   * 
   */
  private static final String       METHOD_POST             = "POST";
  /**
   * Separators of the parameters property parsed by initParameters, e.g. a=1;b=2.
   */
  private static final String       DELIM                   = ";";
  private static final String       SEP_KEY_VALUE           = "=";
  protected static final String     DEFAULT_HTTP_SESSIONIDTAG = "JSESSIONID_ECH";
  /**
   * The single open connection; null means disconnected for isConnected. Each reconnect replaces
   * it.
   */
  protected HttpURLConnection       currentConnection;
  /**
   * Boundary generated by the last reconnect; it is both announced in the Content-Type header and
   * written by prepareMultiPart, so the two must come from the same reconnect.
   */
  protected String                  currentBoundary;
  protected boolean                 sslEnabled              = false;
  /**
   * Used as the URL scheme in buildUrl and checkConnection, and to pick the proxy setter.
   */
  protected String                  protocol                = HTTP_PROTOCOL;
  /**
   * Query-string parameters added by addHttpGetParameter and appended to every URL built
   * afterwards. Hashtable iteration order is unspecified, so parameter order in the URL is too.
   */
  private final Hashtable           httpGetParameters       = new Hashtable();
  /**
   * Stays null unless init finds the cookieHandler property set; when null, no Cookie header is
   * sent and response cookies are not stored.
   */
  private CookieHandler             cookieHandler;

  /**
   * None of the constructors opens a connection or loads the cookie handler; init and connect do
   * that.
   */
  public ConnectionHTTP() {
    super();
  }

  public ConnectionHTTP(String id) {
    super(id);
  }

  public ConnectionHTTP(String id, Properties props) {
    super(id, props);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("CONNECTION [");
    sb.append(getClass().getName());
    sb.append("]\t\t[");
    sb.append(super.toString());
    sb.append("]\n");
    sb.append("\t- PROTOCOL\t\t=" + protocol + "\n");
    sb.append("\t- " + HTTP_SERVERNAME + "\t\t=" + getProperty(HTTP_SERVERNAME) + "\n");
    sb.append("\t- " + HTTP_PORT + "\t\t\t=" + getProperty(HTTP_PORT) + "\n");
    sb.append("\t- " + HTTP_PARAMETERS + "\t\t=" + getProperty(HTTP_PARAMETERS)
        + "\n");
    sb.append("\t- " + HTTP_URL + "\t\t\t=" + getProperty(HTTP_URL) + "\n");
    sb.append("\t- " + HTTP_COOKIE_MANAGER + "\t\t\t=" + getProperty(HTTP_COOKIE_MANAGER) + "\n");
    sb.append("\t- " + HTTP_SESSIONIDTAG + "\t\t=" + getProperty(HTTP_SESSIONIDTAG)
        + "\n");
    sb.append("\t- " + HTTP_PARAM_PROXY_REQUIRED + "\t\t=" + getProperty(HTTP_PARAM_PROXY_REQUIRED)
            + "\n");
    sb.append("\t- " + HTTP_PARAM_PROXY_HOST + "\t\t=" + getProperty(HTTP_PARAM_PROXY_HOST)
            + "\n");
    sb.append("\t- " + HTTP_PARAM_PROXY_PORT + "\t\t=" + getProperty(HTTP_PARAM_PROXY_PORT)
            + "\n");
    sb.append("\t- " + HTTP_PARAM_PROXY_USER + "\t\t=" + getProperty(HTTP_PARAM_PROXY_USER)
            + "\n");
    // le mot de passe n'est jamais affiche en clair
    sb.append("\t- " + HTTP_PARAM_PROXY_PASSWORD + "\t\t="
            + (getProperty(HTTP_PARAM_PROXY_PASSWORD) != null ? "****" : null)
            + "\n");
    sb.append("\t- " + HTTP_PARAM_PROXY_DOMAIN_NTLM + "\t\t=" + getProperty(HTTP_PARAM_PROXY_DOMAIN_NTLM)
            + "\n");
    sb.append("\n");
    return (sb.toString());
  }

  /**
   * True only when the property, trimmed, equals true in any letter case; a missing or blank
   * value, or anything else such as yes, gives false.
   */
  private boolean proxyRequired() 
  {
    String value = getProperty(HTTP_PARAM_PROXY_REQUIRED);
    if (!StringExtended.isStringNull(value)) 
    {
      value = value.trim();
      if ((Boolean.TRUE.toString().equalsIgnoreCase(value))) 
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns null when no proxy is needed. Otherwise it configures ProxyHelper for http or https
   * and returns the user/password entry that checkConnection passes on. For any other protocol no
   * proxy setter is called, but the entry is still built and returned.
   */
  protected synchronized Map.Entry setProxy() throws IOException, SecurityException {
    if (!proxyRequired()) {
      return null;
    }
    
    if ((HTTP_PROTOCOL.equalsIgnoreCase(protocol)))
    {
      ProxyHelper.setHTTP_Proxy(getProperty(HTTP_PARAM_PROXY_HOST),
                                getProperty(HTTP_PARAM_PROXY_PORT),
                                getProperty(HTTP_PARAM_PROXY_USER),
                                getProperty(HTTP_PARAM_PROXY_PASSWORD),
                                getProperty(HTTP_PARAM_PROXY_DOMAIN_NTLM));
    }
    else if ((HTTPS_PROTOCOL.equalsIgnoreCase(protocol)))
    {
      ProxyHelper.setHTTPS_Proxy(getProperty(HTTP_PARAM_PROXY_HOST),
                                getProperty(HTTP_PARAM_PROXY_PORT),
                                getProperty(HTTP_PARAM_PROXY_USER),
                                getProperty(HTTP_PARAM_PROXY_PASSWORD),
                                getProperty(HTTP_PARAM_PROXY_DOMAIN_NTLM));
    }
    return ProxyHelper.buildUserAuthentificationProperty(getProperty(HTTP_PARAM_PROXY_USER),
                                getProperty(HTTP_PARAM_PROXY_PASSWORD));
  }

  /**
   * Ne fait rien par défaut.
   */
  protected void resetProxy() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#init()
   */
  @Override
  public synchronized void init() throws UnknownConnectionException {
    try {
      // The cookie handler is loaded only when the property is filled. The class must be concrete,
      // implement CookieHandler and be instantiable by newInstance. Every failure, including an
      // unknown class name, is rethrown as UnknownConnectionException naming this connection's id.
      if (isFilled(getProperty(HTTP_COOKIE_MANAGER))) {
        String cookieHandlerClass = getProperty(HTTP_COOKIE_MANAGER);
        Class<?> c = Class.forName(cookieHandlerClass);
        // Interfaces are rejected up front with a clear message, before newInstance would fail on
        // them.
        if (c.isInterface()) 
        {
          throw new ParameterException("'" + cookieHandlerClass + "' est une interface alors qu'une classe est attendue.");
        }
        ClassHelper.checkInterfaceExtension(c, CookieHandler.class, true);
        cookieHandler = (CookieHandler) c.newInstance();
      }
    }
    catch (ParameterException e) {
      throw new UnknownConnectionException("Erreur lors de l'initialisation de la connexion'" + getId() + "':" +e.getMessage(), e);
    } catch (lu.solronix.services.xml.ParameterException e) {
      throw new UnknownConnectionException("Erreur lors de l'initialisation de la connexion'" + getId() + "':" +e.getMessage(), e);
    } catch (ClassNotFoundException e) {
      throw new UnknownConnectionException("Erreur lors de l'initialisation de la connexion'" + getId() + "':" +e.getMessage(), e);
    } catch (InstantiationException e) {
      throw new UnknownConnectionException("Erreur lors de l'initialisation de la connexion'" + getId() + "':" +e.getMessage(), e);
    } catch (IllegalAccessException e) {
      throw new UnknownConnectionException("Erreur lors de l'initialisation de la connexion'" + getId() + "':" +e.getMessage(), e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#connect()
   */
  public synchronized void connect() throws UnknownConnectionException {
    // Same as reconnect with no session id, so the URL is rebuilt from the current properties and
    // GET parameters.
    reconnect(null);
  }

  /**
   * Construit l'URL de la connexion, avec les paramètres GET encodés en UTF-8.
   * 
   * @return
   * @throws UnknownConnectionException
   */
  private String buildUrl() throws UnknownConnectionException {
    StringBuffer sb = new StringBuffer();
    sb.append(protocol);
    sb.append("://");
    sb.append(getProperty(HTTP_SERVERNAME));
    sb.append(":");
    sb.append(getProperty(HTTP_PORT));
    sb.append(getProperty(HTTP_URL));

    Iterator<Map.Entry<?, ?>> it = this.httpGetParameters.entrySet().iterator();
    if (this.httpGetParameters.size() > 0) {
      sb.append("?");
    }
    try {
      // Ajout des propriétés formatées en GET
      while (it.hasNext()) {
        Map.Entry<?, ?> e = it.next();
        sb.append(encodeUTF8((String) e.getKey()) + "=" + encodeUTF8((String) e.getValue()) + "&");
      }
    }
    catch (UnsupportedEncodingException e) {
      throw new EncodingException(e.getMessage(), e);
    }
    // Drops the & left after the last pair, so ?a=1&b=2& becomes ?a=1&b=2.
    if ('&' == sb.charAt(sb.length() - 1)) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#reconnect(java.lang.String)
   */
  public synchronized void reconnect(String sessionId) throws UnknownConnectionException {
    // sessionId is passed on, but the two-argument form never reads it.
    reconnect(buildUrl(), sessionId);
  }

  public synchronized void reconnect(String urlString, String sessionId) throws UnknownConnectionException {
    // Drops any open connection first, so only one HttpURLConnection is held at a time.
    if (isConnected()) {
      disconnect();
    }
    try
    {
      // Proxy setup runs before the URL is opened; security and I/O failures are logged and become
      // ProxyException.
      setProxy();
    }
    catch (SecurityException e) {
      log.error("Impossible de setter les parametres de proxy : " + e.getMessage(), e);
      throw new ProxyException(e.getMessage(), e);
    }
    catch (IOException e) {
      log.error("Impossible de setter les parametres de proxy : " + e.getMessage(), e);
      throw new ProxyException(e.getMessage(), e);
    }
    
    URL url;
    HttpURLConnection conn = null;
    try {
      url = new URL(urlString);
    }
    catch (MalformedURLException e) {
      log.error("Impossible de construire l'URL : " + urlString + " " + e.getMessage(), e);
      throw new UnknownConnectionException(e.getMessage(), e);
    }

    // Ouverture de la connexion. Attention, cela ne va pas pour autant ouvrir
    // ou etablir la connexion avec l'URL
    try {
      conn = (HttpURLConnection) url.openConnection();
    }
    catch (IOException e) {
      log.error("Impossible d'ouvrir la connection : " + e.getMessage(), e);
      throw new UnknownConnectionException(e.getMessage(), e);
    }

    // Force la deconnexion apres envois
    conn.setRequestProperty("Connection", "close");
    // Mise en place des cookies si besoin
    if (cookieHandler != null) {
      // The cookie lookup key is the URL from buildUrl, even when a different urlString was passed
      // in.
      String cookieValue = cookieHandler.get(buildUrl(), true);
      if (cookieValue != null) {
        conn.setRequestProperty("Cookie", cookieValue);
      }
    }

    // Proxy credentials are also applied to this particular connection, besides the global setup
    // done by setProxy.
    ProxyHelper.setUserPassword(getProperty(HTTP_PARAM_PROXY_USER),getProperty(HTTP_PARAM_PROXY_PASSWORD), conn);
    
    try {
      // Every request is a POST with an output body, since the payload is always multipart form
      // data.
      conn.setRequestMethod(METHOD_POST);
    }
    catch (ProtocolException e) {
      log.error("Erreur lors de la mise en place de la méthode de la requête " + e.getMessage(),e);
      throw new UnknownConnectionException(e.getMessage(), e);
    }
    conn.setDoOutput(true);
    // A new boundary for each connection. It is stored before the Content-Type header is set so
    // that prepareMultiPart later writes the same boundary the header declares.
    String boundary = MultiPartFormOutputStream.createBoundary();
    setCurrentBoundary(boundary);
    conn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(getCurrentBoundary()));
    conn.setUseCaches(false);
    conn.setAllowUserInteraction(true);

    // Stored before connect is attempted, so after a failed connect below isConnected still
    // reports true until disconnect is called.
    setCurrentConnection(conn);

    // Connect timeout in milliseconds. It defaults to 60000 when the property is missing or empty,
    // and a non-numeric value only logs a warning and keeps the default. Example: 15000 gives 15
    // s. A negative value makes setConnectTimeout throw IllegalArgumentException.
    String sTimeout = getProperty(PARAM_TIMEOUT);
    int timeout = 60000;
    try {
      if (sTimeout != null && !sTimeout.equals("")) {
        timeout = Integer.parseInt(sTimeout);
      }
    }
    catch (NumberFormatException nfe) {
      log.warn("Le parametre de timeout de connection doit être un chiffre", nfe);
    }
    conn.setConnectTimeout(timeout);
    log.info("Timeout de la connection : " + getCurrentConnection().getConnectTimeout());

    // Read timeout in milliseconds, parsed the same way. It defaults to 600000, which is ten
    // minutes, because responses can take long to produce.
    String sReadtimeout = getProperty(PARAM_READ_TIMEOUT);
    int readtimeout = 600000;
    try {
      if (sReadtimeout != null && !sReadtimeout.equals("")) {
        readtimeout = Integer.parseInt(sReadtimeout);
      }
    }
    catch (NumberFormatException e) {
      log.warn("Le parametre de timeout de lecture doit être un chiffre", e);
    }
    conn.setReadTimeout(readtimeout);
    log.info("Timeout de la lecture : " + conn.getReadTimeout());

    try {
      // Opens the network link; the body is written later by send through getOutputStream.
      conn.connect();
    }
    catch (IOException e) {
      log.error("Impossible de se connecter : " + e.getMessage(), e);
      throw new UnknownConnectionException(e.getMessage(), e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#disconnect()
   */
  public synchronized boolean disconnect() {
    // Does nothing but return true when no connection is held; the result is true in every case.
    if (currentConnection != null) {
      currentConnection.disconnect();
      setCurrentConnection(null);
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#isConnected()
   */
  public synchronized boolean isConnected() {
    // Only checks whether a connection object is held, not whether its socket is still open.
    return (this.getCurrentConnection() != null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#sendReceive(lu.solronix.services.cci.Record)
   */
  public synchronized Record sendReceive(Record in) {
    // Sends then receives in a loop. On UnknownConnectionException with the
    // retry-while-unreachable property set to true, it sleeps, reconnects and tries again with no
    // attempt limit. Without that property it reconnects and gives up after the first failure.
    // Failures end in a null result, not an exception.
    Record r = null;

    // On compte les possibilités d'essais
    int numberOfAttempt = 0;
    // On compte le nombre de 1min d'attente
    int nb1min = 0;
    int nb10min = 0;
    int nb30min = 0;
    int nb60min = 0;
    try {
      // Built only for the log messages below; send and receive work on the current connection.
      String url = buildUrl();
      // on effectue l'envois avec possibilité de retentative en cas d'échec :
      // réseaux ou autre
      while (true) {
        try {
          numberOfAttempt++;

          // Envois du message
          log.info("Sending.....");
          // Keeps the connection open after sending so receive reads the response from the same
          // connection; receive(false) then closes it.
          send(in, true);
          log.info("Receiving...");
          r = receive(false);
          log.info("Receiving... OK");
          break;
        }
        catch (UnknownConnectionException error) {
          log.error("TENTATIVE " + numberOfAttempt + " : " + error.getMessage());
          String flagRetryIfUnreachable = getProperty(PARAM_RETRY_WHILE_UNREACHABLE);
          if (!StringExtended.isStringNull(flagRetryIfUnreachable)
              && Boolean.TRUE.toString().equalsIgnoreCase(flagRetryIfUnreachable.trim())) {
            // on dort
            long timeToSleep = 5000;
            // The wait depends on the attempt number: attempts 1 to 3 wait 1 minute, 4 waits 10, 5
            // waits 30, and every later one waits 60. Example: three failures then a success leave
            // WAIT1=3 and the others 0; a sixth failure adds WAIT60=1.
            switch (numberOfAttempt) {
              case 1:
              case 2:
              case 3:
                log.error("Waiting for 1 min to connect to " + url + this.getCurrentConnection());
                timeToSleep = 60 * 1000;
                nb1min++;
                break;
              case 4:
                log.error("Waiting for 10 min to connect to " + url);
                timeToSleep = 10 * 60 * 1000;
                nb10min++;
                break;
              case 5:
                log.error("Waiting for 30 min to connect to " + url);
                timeToSleep = 30 * 60 * 1000;
                nb30min++;
                break;
              default:
                log.error("Waiting for 60 min to connect to " + url);
                timeToSleep = 60 * 60 * 1000;
                nb60min++;
                break;
            }
            try {
              Thread.sleep(timeToSleep);
            }
            catch (InterruptedException e) {
              // interrompu : on ne retente plus
              Thread.currentThread().interrupt();
              // An interrupted sleep stops the retries; the outer catch logs the error and the
              // method returns null with the interrupt flag restored.
              throw error;
            }

            // on reconnecte et repart
            try {
              // Gives the next attempt a fresh connection and boundary before the next send.
              reconnect(null);
            }
            catch (UnknownConnectionException stillUnreachable) {
              // toujours injoignable : la tentative suivante le dira
            }
          }
          else {
            // Resets the connection so the next call starts fresh. If this reconnect itself fails,
            // its exception replaces the original error.
            this.reconnect(null);
            // pas de retentative, on sort à la première erreur
            throw error;
          }
        }
      }
    }
    catch (UnknownConnectionException e) {
      // Failures are only logged; callers detect them through the null result.
      log.error(e.getMessage(), e);
    }
    // ajout de propriété correspondant à la totalité d'attente en fonction du
    // temps d'attente passé en paramètre
    this.addProperty(WAIT1, Integer.toString(nb1min));
    this.addProperty(WAIT10, Integer.toString(nb10min));
    this.addProperty(WAIT30, Integer.toString(nb30min));
    this.addProperty(WAIT60, Integer.toString(nb60min));
    return r;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#sendReceiveSpecial(lu.solronix.services.cci.Record, boolean)
   */
  @Override
  public synchronized Record sendReceiveSpecial(Record in, boolean stayAlive) throws UnknownConnectionException {
    // Sends once and, on failure, waits a fixed minute, disconnects and tries exactly once more. A
    // second failure disconnects and rethrows the first exception, not the second. An interrupt
    // during the wait does not cancel the retry. WAIT1 ends as 0 or 1 and the other counters as 0.
    int nb1min = 0;
    log.info("Sending report.....");
    try {
      send(in, true);
    }
    catch (UnknownConnectionException e) {
      try {
        Thread.sleep(60 * 1000);
      }
      catch (InterruptedException e1) {
        Thread.currentThread().interrupt();
      }
      nb1min++;
      // Disconnecting forces the retry's send to open a new connection with a new boundary.
      disconnect();
      // l'exception a été lancée on le log et on tente une nouvelle fois
      log.warn("New try for sending after Exception : ", e);
      try {
        send(in, true);
      }
      catch (UnknownConnectionException ee) {
        disconnect();
        throw e;
      }
    }

    log.info("Receiving response...");
    Record r = receive(stayAlive);
    log.info("Receiving... OK");

    // ajout de propriété correspondant à la totalité d'attente en fonction du
    // temps d'attente passé en paramètre
    this.addProperty(WAIT1, Integer.toString(nb1min));
    this.addProperty(WAIT10, ZERO);
    this.addProperty(WAIT30, ZERO);
    this.addProperty(WAIT60, ZERO);
    return r;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#send(lu.solronix.services.cci.Record)
   */
  public synchronized void send(Record in) throws UnknownConnectionException {
    // One-way send: the connection is closed once the status code is checked, and the response
    // body is never read. Any failure also disconnects and is rewrapped.
    try {
      send(in, false);
    }
    catch (UnknownConnectionException e) {
      this.disconnect();
      throw new UnknownConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Connects lazily, writes the record as multipart and checks the status code. The record must be
   * a MultiPartRecord or the cast throws ClassCastException. Since validateResponseCode is called
   * with throwException true, a normal return always yields true.
   */
  private boolean send(Record in, boolean stayConnected) throws UnknownConnectionException {
    boolean result = false;
    try {
      if (!isConnected()) {
        connect();
      }
      HttpURLConnection conn = getCurrentConnection();
      prepareMultiPart(conn, (MultiPartRecord) in);
      // Reading the response code completes the request on HttpURLConnection, so the body must be
      // fully written by prepareMultiPart before this call.
      result = validateResponseCode(conn, true);
      if (!stayConnected) {
        disconnect();
      }
      return result;
    }
    catch (IOException e) {
      log.error(e.getMessage(),e);
      throw new UnknownConnectionException(e.getMessage(), e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#receive()
   */
  public synchronized Record receive() {
    // Not a passive read: it builds a record from the parameters property and performs a whole
    // request/response through sendReceive.
    MultiPartRecord recordToSend = initParameters();
    return sendReceive(recordToSend);
  }

  /**
   * Reads the response of the current connection; if none is held, connect opens one with no body
   * sent. Multipart responses become a MultiPartRecord of file records, anything else a Record
   * holding the raw bytes. IOExceptions become UnknownConnectionException.
   */
  private Record receive(boolean stayConnected) throws UnknownConnectionException {
    Record r = null;
    try {
      if (!isConnected()) {
        connect();
      }
      HttpURLConnection conn = getCurrentConnection();
      InputStream responseStream = conn.getInputStream();
      Set<Map.Entry<String, List<String>>> entries = conn.getHeaderFields().entrySet();
      for (Map.Entry<String, List<String>> me : entries) {
        log.debug("HEADER " + me.getKey() + me.getValue());
      }
      String contentType = getContentType(conn);
      if (contentType != null && contentType.startsWith("multipart")) {
        // Multipart
        r = new MultiPartRecord("");
        // The delimiter is taken from the boundary attribute of the header. Example:
        // multipart/form-data; boundary=abc gives abc, and the parser gets --abc because delimiter
        // lines in the body carry that prefix.
        int index = contentType.indexOf("boundary");
        String boundary = "";
        if (index > 0) {
          boundary = contentType.substring(index);
          boundary = boundary.split("=")[1];
        }
        MultipartParser parser = new MultipartParser(conn.getInputStream(), "--" + boundary,
            this.getProperty(PARAM_TEMP_DIRECTORY));
        Map<String, FileRecord> records = parser.getRecords();
        r.addRecords(records);
      }
      else {
        // simple byte[]
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies the whole body to the end of the stream; the read loop below only logs bytes
        // still found after that and then closes the stream.
        IOUtils.copy(responseStream, baos);
        byte[] responseDatas = baos.toByteArray();
        if (responseStream != null) {
          byte[] buff = new byte[1024];
          StringBuffer sb = new StringBuffer();
          int read;
          while ((read = responseStream.read(buff)) > 0) {
            sb.append(new String(buff, 0, read));
          }
          if (sb.length() != 0) {
            log.warn("End of the response Stream :'" + sb + "'");
          }
          responseStream.close();
        }
        r = new Record();
        r.setValue(responseDatas);
      }

      // Anything on the error stream is logged as a warning only and does not change the returned
      // record.
      InputStream es = conn.getErrorStream();
      if (es != null) {
        byte[] buff = new byte[1024];
        StringBuffer sb = new StringBuffer();
        int read;
        while ((read = es.read(buff)) > 0) {
          sb.append(new String(buff, 0, read));
        }
        log.warn("Communication error :" + sb);
        es.close();
      }
      // Response cookies are stored only after the body has been consumed, and before a possible
      // disconnect.
      if (this.cookieHandler != null) {
        cookieHandler.put(conn);
      }
      if (!stayConnected) {
        this.disconnect();
      }
      return r;
    }
    catch (IOException e) {
      log.error(e.getMessage(),e);
      throw new UnknownConnectionException(e.getMessage(), e);
    }

  }

  /**
   * Takes the Content-Type header or getContentType, whichever is present. When both are present
   * the longer wins, with a tie going to getContentType. When neither is present it returns null.
   * Example: text/xml against text/xml; charset=UTF-8 gives the latter.
   */
  private static String getContentType(HttpURLConnection conn) {
    String type = null;
    String type1 = conn.getHeaderField("Content-Type");
    String type2 = conn.getContentType();
    if ((type1 == null) && (type2 != null)) {
      type = type2;
    }
    else if ((type2 == null) && (type1 != null)) {
      type = type1;
    }
    else if ((type1 != null) && (type2 != null)) {
      type = type1.length() > type2.length()
        ? type1
        : type2;
    }
    return type;
  }

  /**
   * Computes the body length with the same field-then-file walk as prepareMultiPart, using the
   * size-counting writers and the current boundary. It returns 0 for a null or empty record or on
   * any IOException. It still calls getOutputStream on the connection even though it only counts.
   */
  public synchronized long calculateMultiPartSize(URLConnection conn, MultiPartRecord record) {
    MultiPartFormOutputStream multiPartFormOutputStream = null;
    try {
      if (record == null) {
        return 0;
      }
      Collection<Record> fields = record.getFields().values();
      Collection<Record> files = record.getFiles().values();
      if (fields.size() <= 0 && files.size() <= 0) {
        return 0;
      }
      multiPartFormOutputStream = new MultiPartFormOutputStream(conn.getOutputStream(), getCurrentBoundary());
      long taille = 0;
      for (Record field : fields) {
        taille += multiPartFormOutputStream.writeFieldSize(field.getName(), (String) field.getValue());
      }
      for (Record file : files) {
        Object value = file.getValue();
        String name = file.getName();
        if (value instanceof String) {
          File tmpFile = new File((String) value);
          String mimeType = URLConnection.guessContentTypeFromName(tmpFile.getName());
          taille += multiPartFormOutputStream.writeFileSize(name, mimeType, tmpFile.getName(), new FileInputStream(tmpFile));
        }
        else if (value instanceof byte[]) {
          taille += multiPartFormOutputStream.writeFileSize(name, null, name, (byte[]) value);
        }
        else if (value instanceof InputStream) {
          taille += multiPartFormOutputStream.writeFileSize(name, null, name, (InputStream) value);
        }

      }
      taille += multiPartFormOutputStream.countClose();
      return taille;
    }
    catch (IOException e) {
      log.error(e.getMessage(),e);
      return 0;
    }

  }

  /**
   * Writes string fields first, then files. A String file value is a path on disk, with its MIME
   * type guessed from the file name. byte[] and InputStream values use the record name as file
   * name and no MIME type. Values of other types are skipped. A null or empty record writes
   * nothing, leaving the POST without a body.
   */
  public synchronized void prepareMultiPart(URLConnection conn, MultiPartRecord record) throws IOException {
    MultiPartFormOutputStream multiPartFormOutputStream = null;
    try {
      if (record != null) {
        Collection<Record> fields = record.getFields().values();
        Collection<Record> files = record.getFiles().values();
        if (fields.size() > 0 || files.size() > 0) {
          multiPartFormOutputStream = new MultiPartFormOutputStream(conn.getOutputStream(), getCurrentBoundary());

          for (Record field : fields) {
            // Field values are cast to String, so a field of any other type throws
            // ClassCastException.
            multiPartFormOutputStream.writeField(field.getName(), (String) field.getValue());
          }
          for (Record file : files) {
            Object value = file.getValue();
            String name = file.getName();

            if (value instanceof String) {
              File tmpFile = new File((String) value);
              String mimeType = URLConnection.guessContentTypeFromName(tmpFile.getName());
              multiPartFormOutputStream.writeFile(name, mimeType, tmpFile);
            }
            else if (value instanceof byte[]) {
              multiPartFormOutputStream.writeFile(name, null, name, (byte[]) value);
            }
            else if (value instanceof InputStream) {
              multiPartFormOutputStream.writeFile(name, null, name, (InputStream) value);
            }

          }
          // Closing ends the multipart body; it must happen before the response code is read.
          multiPartFormOutputStream.close();
        }
      }
    }
    catch (IOException e) {
      // Closes the stream on failure without masking the original exception, which is logged and
      // rethrown.
      if (multiPartFormOutputStream != null) {
        try {
          multiPartFormOutputStream.close();
        }
        catch (IOException e1) {
        }
      }
      log.error(e.getMessage(),e);
      throw e;
    }
  }

  /**
   * Collects the messages returned by checkParameter for each setting; any text at all marks the
   * configuration invalid. servername, url, port as an Integer and proxyRequired as a Boolean are
   * mandatory, while parameters and cookieHandler are optional. With silent true it returns false
   * instead of throwing.
   */
  @Override
  public synchronized boolean isCorrectLight(boolean silent) throws ParameterException {
    StringBuffer messageGlobal = new StringBuffer();
    messageGlobal.append(checkParameter(HTTP_SERVERNAME, String.class, true));
    messageGlobal.append(checkParameter(HTTP_PORT, Integer.class, true));
    messageGlobal.append(checkParameter(HTTP_PARAMETERS, String.class, false));
    messageGlobal.append(checkParameter(HTTP_URL, String.class, true));
    messageGlobal.append(checkParameter(HTTP_COOKIE_MANAGER, Class.class, false));
    messageGlobal.append(checkParameter(HTTP_PARAM_PROXY_REQUIRED, Boolean.class, true));

    if (messageGlobal.length() > 0 && !silent) {
      throw new ParameterException(messageGlobal.toString());
    }
    return (messageGlobal.length() == 0);
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#checkConnection(boolean)
   */
  @Override
  public synchronized boolean checkConnection(boolean throwException) throws UnknownConnectionException {
    // Applies the proxy settings and checks that the server answers, using only protocol, server
    // and port, not the path or GET parameters. Without a proxy the auth array holds a single
    // null. resetProxy runs in every case, and with throwException false any failure gives false.
    try {
      Map.Entry authEntry = setProxy();
      URLHelper.checkURL(protocol, getProperty(HTTP_SERVERNAME), getProperty(HTTP_PORT), new Map.Entry[]{authEntry}, true);
    }
    catch (IOException e) {
      if (throwException) {
        throw new UnknownConnectionException(e);
      }
      else {
        return false;
      }
    }
    catch (UrlException e) {
      if (throwException) {
        throw new UnknownConnectionException(e);
      }
      else {
        return false;
      }
    }
    finally {
      this.resetProxy();
    }
    return true;
  }

  /**
   * @return Returns the currentConnection.
   */
  private HttpURLConnection getCurrentConnection() {
    return currentConnection;
  }

  /**
   * @param currentConnection The currentConnection to set.
   */
  private void setCurrentConnection(HttpURLConnection currentConnection) {
    this.currentConnection = currentConnection;
  }

  /**
   * @return Returns the currentBoundary.
   */
  private String getCurrentBoundary() {
    return currentBoundary;
  }

  /**
   * @param currentBoundary The currentBoundary to set.
   */
  private void setCurrentBoundary(String currentBoundary) {
    this.currentBoundary = currentBoundary;
  }

  /**
   * Valide la reponse de la connexion. Autrement dit, vérifie le code de retour de l'adresse de
   * destination http. Si le code de retour est supérieur ou égal à 300, ou vaut -1, alors cela veut dire qu'il y a un problème.
   * 
   * @param conn
   * @param throwException Si throwException = true alors cette fonction provoque une exception en cas d'erreur. Sinon retourne true = ok / false = ko
   * @return
   * @throws ReturnCodeException
   * @throws IOException
   */
  private boolean validateResponseCode(HttpURLConnection conn, boolean throwException) throws ReturnCodeException,
      IOException {

    // Codes below 300 are accepted; 300 and above, and -1 for a response that is not valid HTTP,
    // are errors. Example: 404 throws a ReturnCodeException carrying the URL, the code and the
    // server message.
    int code = conn.getResponseCode();
    log.info("RespondeMessage : " + conn.getResponseMessage());

    if ((code < 300) && (code != -1)) {
      return true;
    }
    else {
      if (throwException) {
        throw new ReturnCodeException("URL:" + conn.getURL().toString() + "/Code de retour invalide (="
            + code + ") -> " + conn.getResponseMessage());
      }
      else {
        return false;
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#beginTrans()
   */
  public void beginTrans() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#commitTrans()
   */
  public void commitTrans() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#rollbackTrans()
   */
  public void rollbackTrans() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#isTransactionUsed()
   */
  public boolean isTransactionUsed() {
    // Transactions are not supported: begin, commit and rollback do nothing, so this reports
    // false.
    return false;
  }

  /**
   * Initialise les paramètres par défaut de la connexion, pour chaque message, à partir de la
   * propriété "parameters" (couples cle=valeur séparés par des ';').
   * 
   * @return
   */
  private MultiPartRecord initParameters() {
    // Splits the parameters property at ; and each token at its first =, so values may contain =.
    // Tokens without = are dropped, and StringTokenizer skips empty tokens. Example:
    // user=bob;mode=a=b;junk gives user=bob and mode=a=b. A missing property yields an empty
    // record.
    MultiPartRecord recordToSend = new MultiPartRecord("");
    String parameters = getProperty(HTTP_PARAMETERS);
    if (parameters != null) {
      StringTokenizer stt = new StringTokenizer(parameters, DELIM);
      while (stt.hasMoreElements()) {
        String s = (String) stt.nextElement();
        if (s != null && s.indexOf(SEP_KEY_VALUE) >= 0) {
          int index = s.indexOf(SEP_KEY_VALUE);
          String key = s.substring(0, index);
          String value = s.substring(index + 1, s.length());
          Record record = new Record(key, value);
          recordToSend.addField(record);
        }
      }
    }

    return recordToSend;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lu.solronix.services.cci.ConnectionImpl#addHttpGetParameter(java.lang.String,java.lang.String)
   */
  public synchronized void addHttpGetParameter(String key, String value) {
    // Null or empty keys or values are ignored, and a repeated key replaces the earlier value. The
    // parameter only reaches URLs built afterwards, so an already open connection keeps its old
    // URL.
    if (!StringExtended.isStringNull(key) && !StringExtended.isStringNull(value)) {
      httpGetParameters.put(key, value);
    }
  }

  /**
   * Retourne le String encodé en UTF-8.
   * 
   * @param param
   * @return
   * @throws UnsupportedEncodingException
   */
  private String encodeUTF8(String param) throws UnsupportedEncodingException {
    // Form encoding: a space becomes + and & becomes %26, e.g. a b&c gives a+b%26c. Every JVM
    // supports UTF-8, so the declared exception does not occur in practice.
    return URLEncoder.encode(param, UTF_8);
  }

}
