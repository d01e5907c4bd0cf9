package lu.solronix.services.cci;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lu.solronix.services.cci.exceptions.ParameterException;
import lu.solronix.services.util.StringExtended;

/**
 * Connection providers must at least provide another Connection
 * implementation that inherits from this class.
 * <p>
 * Connections hold generic parameters values for connecting and sending
 * messages. All these parameter names are precised as constants in this
 * class. You are supposed to implement connections that use the ones you need.
 * You are free to use other parameters names by extending the result of the
 * {@code getProperties()} method<br/>
 * Here are the predefined parameter names:
 * <ul>
 * <li>{@code PARAM_REMOTE_DIRECTORY} define the directory where the message
 * will be dropped (FileConnection for example)</li>
 * <li>{@code PARAM_TEMP_DIRECTORY} define the directory where the message
 * will be temporary be copied from the original place before being processed
 * (FileConnection for example)</li>
 * <li>{@code PARAM_REPLIES_DIRECTORY} define the directory where reponses will
 * be found (pub fastpost for example)</li>
 * <li>{@code PARAM_FILTER_INCLUDE} define the pattern file for allowing usage
 * of message from the listened source (FileConnection for example)</li>
 * <li>{@code PARAM_TIMESTAMP} define the unique id of the publication
 * (fastpost pub)</li>
 * <li>{@code PARAM_FILTER_EXCLUDE} define the pattern file for blocking usage
 * of message from the listened source (FileConnection for example)</li>
 * <li>{@code PARAM_SERVERNAME} define the serveur name hosting the content
 * (database, ftp server, log server, sub file directory, jms, socket, http...
 * connection for example)</li>
 * <li>{@code PARAM_PORT} define the port listening for the serveur name
 * hosting the content (database, ftp server, log server, sub file directory,
 * jms, socket, http... connection for example)</li>
 * <li>{@code PARAM_USER} define the user name for authentication (database,
 * ftp server, jms, container... connection for example)</li>
 * <li>{@code PARAM_PWD} define the password for authentication (database, ftp
 * server, jms, container... connection for example)</li>
 * <li>{@code PARAM_INTERVAL} define the time interval before trying to listen
 * either the listener or the connection point or the sender</li>
 * <li>{@code PARAM_TIMEOUT} define a timeout for connection operation</li>
 * <li>{@code PARAM_READ_TIMEOUT} define a timeout for reading operation</li>
 * <li>{@code PARAM_RETRY_WHILE_UNREACHABLE} define a retry value for trying
 * to send or receive a record</li>
 * <li>{@code PARAM_LOGGER} define a dedicated logger name for the connection
 * that will hold the logging information</li>
 * </ul>
 * Use the {@code get...()}, {@code remove()} and {@code add...} methods for
 * modyfing the values hold in this object.
 */
public abstract class ConnectionImpl implements Connection {

    /**
     * The name of the pramater that hold the remote directory.
     */
    public static final String PARAM_REMOTE_DIRECTORY = "remoteDirectory";

    /**
     * The name of the pramater that hold the temp directory.
     */
    public static final String PARAM_TEMP_DIRECTORY = "tempDirectory";

    /**
     * The name of the pramater that hold the replies directory.
     */
    public static final String PARAM_REPLIES_DIRECTORY = "repliesDirectory";

    /**
     * The name of the pramater that hold the including file mask.
     */
    public static final String PARAM_FILTER_INCLUDE = "includeFileFilter";

    /**
     * The name of the pramater that hold the publish id.
     */
    public static final String PARAM_TIMESTAMP = "timestamp";

    /**
     * The name of the pramater that hold the excluding file mask.
     */
    public static final String PARAM_FILTER_EXCLUDE = "excludeFileFilter";

    /**
     * The name of the pramater that hold the hosting server name.
     */
    public static final String PARAM_SERVERNAME = "servername";

    /**
     * The name of the pramater that hold the hosting server port number.
     */
    public static final String PARAM_PORT = "port";

    /**
     * The name of the pramater that hold the user name.
     */
    public static final String PARAM_USER = "user";

    /**
     * The name of the pramater that hold the user password.
     */
    public static final String PARAM_PWD = "pwd";

    /**
     * The name of the pramater that hold the time interval.
     */
    public static final String PARAM_INTERVAL = "interval";

    /**
     * The name of the pramater that hold the timeout value.
     */
    public static final String PARAM_TIMEOUT = "timeout";

    /**
     * The name of the pramater that hold the read timeout value.
     */
    public static final String PARAM_READ_TIMEOUT = "readtimeout";

    /**
     * The name of the pramater that hold the retry value when server not found.
     */
    public static final String PARAM_RETRY_WHILE_UNREACHABLE =
            "retryWhileUnreachable";

    /**
     * The name of the pramater that hold the dedicated logger.
     */
    public static final String PARAM_LOGGER = "logger";

    /**
     * The name of the pramater that holds if a proxy is required or not.
     */
    public static final String PARAM_PROXY_REQUIRED = "proxyRequired";

    /**
     * The name of the pramater that holds the type of the proxy.
     */
    public static final String PARAM_PROXY_TYPE = "proxyType";

    /**
     * The name of the pramater that holds the proxy host.
     */
    public static final String PARAM_PROXY_HOST = "proxyHost";

    /**
     * The name of the pramater that holds the proxy port.
     */
    public static final String PARAM_PROXY_PORT = "proxyPort";

    /**
     * The name of the pramater that holds the proxy user.
     */
    public static final String PARAM_PROXY_USER = "proxyUser";

    /**
     * The name of the pramater that holds the proxy password.
     */
    public static final String PARAM_PROXY_PASSWORD = "proxyPassword";

    /**
     * The name of the pramater that holds the proxy domain
     *  for NTLM authentication.
     */
    public static final String PARAM_PROXY_DOMAIN_NTLM = "proxyDomainNTLM";

    /**
     * The name of the pramater that holds the client domain for NTLM
     * authentication.
     */
    public static final String PARAM_PROXY_DOMAIN_CLIENT =
            "proxyDomainClient";

    /**
     * The default value keyword used in the setting up phase.
     */
    public static final String KEYWORD_DEFAULT = "default";

    /**
     * The default regular expression separator.
     */
    public static final String DEFAULT_REXGEX_SEPARATOR = ";";

    /**
     * The recipient ID (must be unique).
     */
    protected String id = null;

    /**
     * The list of all connection properties.
     */
    protected Properties connProps = null;

    /**
     * Constructs a new {@code ConnectionImpl} object.
     */
    protected ConnectionImpl() {
        // Nothing to do
    }

    /**
     * Constructs a new {@code ConnectionImpl} object.
     *
     * @param id the unique identifier associated to the connection
     */
    protected ConnectionImpl(final String id) {
        this(id, null);
    }

    /**
     * Constructs a new {@code ConnectionImpl} object.
     *
     * @param id the recipient ID (must be unique)
     * @param props the connection properties
     */
    protected ConnectionImpl(final String id, final Properties props) {
        // The properties object is kept by reference, so later changes made by the caller show up
        // here. A null is allowed and replaced lazily by getProperties().
        connProps = props;
        this.id = id;
    }

    /**
     * Gets the properties (if not created yet, so do it) of the current
     *  connection.
     *
     * @return the list of connection properties (an empty list if none)
     */
    public synchronized Properties getProperties() {
        // Creates the map on first use, so callers never get null. The returned object is the live
        // map, not a snapshot.
        if (connProps == null) {
            connProps = new Properties();
        }
        return connProps;
    }

    /**
     * Checks if the {@code parameterName} is filled or not.
     * Same as {@link #isFilled(String)}.
     *
     * @param name the parameter name to verify
     * @return status of value limited to the given parameter
     */
    public synchronized boolean isFill(final String name) {
        return isFilled(name);
    }

    /**
     * Checks if the {@code parameterName} is filled or not.
     *
     * @param name the parameter name to verify
     * @return status of value limited to the given parameter
     */
    public synchronized boolean isFilled(final String name) {
        // Tests the given string itself, not the property stored under that name. checkParameter()
        // passes it a property value, and whatever StringExtended.isStringNull accepts counts as
        // not filled.
        return !StringExtended.isStringNull(name);
    }

    /**
     * Adds the {@code value} to the {@code name} parameter.
     *
     * @param name the parameter name
     * @param value the parameter value
     */
    public synchronized void addProperty(final String name,
            final String value) {
        // Properties rejects a null name or value with a NullPointerException, so both must be
        // set.
        getProperties().setProperty(name, value);
    }

    /**
     * Adds the {@code newConnectionProps} to the parameters (erasing same defined
     * parameters).
     *
     * @param newConnectionProps the properties to add
     */
    public synchronized void addProperties(final Properties
            newConnectionProps) {
        // Keys already present are overwritten by the new values. A null argument throws a
        // NullPointerException.
        getProperties().putAll(newConnectionProps);
    }

    /**
     * Removes the {@code name} parameter.
     *
     * @param name the parameter name
     */
    public synchronized void removeProperty(final String name) {
        getProperties().remove(name);
    }

    /**
     * Gets the {@code name} parameter value.
     *
     * @param name the parameter name
     * @return the value matching the name (or null if this value
     *  doesn't exist)
     */
    public synchronized String getProperty(final String name) {
        return getProperties().getProperty(name);
    }

    /**
     * Gets the connection ID.
     *
     * @return the given connection ID
     */
    public synchronized String getId() {
        return id;
    }

    /**
     * Sets the connection ID.
     *
     * @param connectionId the new connection ID
     */
    public synchronized void setId(final String connectionId) {
        this.id = connectionId;
    }

    /**
     * Gives the value of the {@code wait} property.
     *
     * @param wait the name of the property
     * @return the property value (or null if it doesn't exist)
     */
    public synchronized String getMessageResume(final String wait) {
        return getProperty(wait);
    }

    /**
     * Checks if the connection is ready to operate.
     *
     * @param init launch the corresponding initialization phase when needed
     * @return true if the connection is correctly defined
     * @throws UnknownConnectionException if the validity is unknown
     */
    public synchronized boolean isCorrect(final boolean init)
        throws UnknownConnectionException {
        try {
            return isCorrectLight(init);
        } catch (final ParameterException uce) {
            // The message starts with this connection's toString() (its id), then a header line,
            // then the parameter errors. The original exception is kept as the cause.
            final StringBuffer message =
                new StringBuffer("\n" + toString() + "\n");
            message.append("========= Erreur de paramètres de connexion "
                    + "========>\n");
            message.append(uce.getMessage());
            throw new UnknownConnectionException(message.toString(), uce);
        }
    }

    /**
     * Checks if the connection is ready to operate.
     *
     * @param init launch the corresponding initialization phase when needed
     * @return true if the connection is correctly defined
     * @throws ParameterException if a parameter check is failing
     */
    protected abstract boolean isCorrectLight(final boolean init)
        throws ParameterException;

    /**
     * Checks if the connection is still alive and valid to operate.
     *
     * @param init launch the corresponding initialization phase when needed
     * @return true if the connection is correctly defined
     * @throws UnknownConnectionException if any error occurred
     */
    public boolean checkConnection(final boolean init)
            throws UnknownConnectionException {
        // By default every connection passes this check. Connections that can lose their link
        // override it.
        return true;
    }

    /**
     * Initializes the Connection.
     *
     * @throws UnknownConnectionException if a problem occurs during
     *  initialization
     */
    public void init() throws UnknownConnectionException {
        // must be overidden if necessary
    }

    /**
     * Gives a resume of information about this connection.
     *
     * @return the resume of information about this connection
     */
    @Override
    public String toString() {
         final StringBuffer sb = new StringBuffer();

         // A connection without an id prints as "null".
         sb.append(getId());

         return sb.toString();
    }

    /**
     * Checks the value of the {@code name} parameter against the given type.
     *
     * @param name the parameter name
     * @param type the type
     * @param required if the parameter is required or not (true or false)
     * @param risingException if true a {@code ParameterException} is rising
     *  with the detected errors.
     * @return the informations about incorrect filled parameters
     * @throws ParameterException if the parameter is invalid
     */
    protected synchronized String checkParameter(final String name,
            final Class<?> type,
            final boolean required,
            final boolean risingException)
                throws ParameterException {

        // An empty value is accepted when not required and yields "". Only a filled value goes
        // through the type check.
        final String value = getProperty(name);
        String message = "";

        if (!isFilled(value)) {
            if (required) {
                message = "\t! Le paramètre '" + name + "' DOIT être défini"
                        + "t!\n";
            }

        } else {
            message = checkTypeValue(name, value, type, risingException);
        }

        // Missing values and type errors both end up in the same message, so one throw covers
        // both. Nothing is thrown for an empty message, even when risingException is true.
        if ((isFilled(message)) && (risingException)) {
            throw new ParameterException(message);
        }

        return message;
    }

    /**
     * Checks the value of the {@code name} parameter against the given type
     * wihout rising any exception.
     *
     * @param name the parameter name
     * @param type the type
     * @param required if the parameter is required or not (true or false)
     * @return the informations about incorrect filled parameters
     */
    protected synchronized String checkParameter(final String name,
            final Class<?> type, final boolean required) {

        String message = "";

        try {
            // The inner call is asked not to throw, so errors normally come back as the return
            // value. The catch turns a thrown ParameterException into its text followed by its
            // stack trace.
            message = checkParameter(name, type, required, false);

        } catch (final ParameterException uce) {
            message = uce.getMessage();

            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            uce.printStackTrace(pw);

            message = message.concat(sw.getBuffer().toString() + "\n");
        }

        return message;
    }

    /**
     * Checks if some type value are valids.
     * Supported types are java.lang.String (no check provided), java.lang.Integer,
     * java.lang.Long, java.lang.Boolean (accepting 'true' and 'false' value),
     * java.io.File (verify existency) and java.lang.Class (avoiding ClassNotFoundException)
     * @param name the parameter name to check
     * @param value the value to check
     * @param type the type to check vs the given value
     * @param riseException if the latest detected error is rising to main
     *  exception
     * @return the error messages or void if there is no error
     */
    protected synchronized String checkTypeValue(final String name,
            final String value,
            final Class<?> type,
            final boolean riseException) {

        // Errors are returned as text, never thrown. From checkParameter() the value is always
        // filled.
        try {
            if (type == String.class) {
                return "";
            } else if (type == Integer.class) {
                // Accepts only the int range without surrounding spaces: "2147483647" passes,
                // "2147483648" and " 12" fail and reach the NumberFormatException branch.
                Integer.parseInt(value);
                return "";
            } else if (type == Long.class) {
                // A value too large for Integer, such as "2147483648", still passes here.
                Long.parseLong(value);
                return "";
            } else if (type == Boolean.class) {
                // Case is ignored, so "TRUE" and "False" pass, while "yes", "1" or "" are
                // rejected.
                if (("true".equalsIgnoreCase(value))
                        || ("false".equalsIgnoreCase(value))) {
                    return "";
                }
                return "\t! La valeur '" + value + "' du paramètre '"
                            + name + "' DOIT être soit à 'true' soit à 'false'"
                            + " !\n.";
            } else if (type == File.class) {
                // Only existence is tested, so a directory also passes. A relative path is
                // resolved against the working directory of the process.
                final File f = new File(value);
                if (!f.exists()) {
                    return "\t! Le chemin '" + value + "' du paramètre '"
                            +  name + "' n'est pas valide.!\n";
                }
                return "";
            } else if (type == Class.class) {
                try {
                    // Class.forName also initializes the class, so static initializers of the
                    // named class run during this check.
                    Class.forName(value);
                    return "";
                } catch (final ClassNotFoundException cfe) {
                    return "\t! La classe '" + value + "' du paramètre '"
                            + name + "' n'a pas été trouvée!\n";
                }
            } else {
                // An unsupported type is reported as a parameter error instead of being treated as
                // valid.
                return "\t! Le type '" + type + "' du paramètre '" + name
                        + "' n'est pas connu!\n";
            }

        } catch (final NumberFormatException nfe) {
            // Covers both the Integer and the Long parse failures.
            return "\t! La valeur '" + value + "' du paramètre '" + name
                    + "' DOIT être de type '" + type + "'!\n";
        }
    }

    /**
     * Sends and receives a specific record.
     *
     * @param in the sent record
     * @param stayAlive keep alive for possible replies on the same session
     * @return the received record
     * @throws UnknownConnectionException any error in transfer
     */
    public Record sendReceiveSpecial(final Record in, final boolean stayAlive)
            throws UnknownConnectionException {
        // Connections that support a combined send and receive must override this.
        throw new UnsupportedOperationException();
    }

    /**
     * Checks if each expression separeted string value
     * is a valid regular expression.
     *
     * @param listOfRegEx the list of regular expression to check
     * @return the error messages (empty string if no error detected)
     */
    protected static final String checkRegularExpression(final
            String[] listOfRegEx) {
        final StringBuffer message = new StringBuffer();

        // Every element is compiled, so all invalid expressions are reported together rather than
        // only the first. An empty array yields "".
        for (final String element : listOfRegEx) {
            try {
                Pattern.compile(element);
            } catch (final PatternSyntaxException pse) {
                message.append("\t! Expression régulière incorrecte:"
                        + element + "\n" + pse.getMessage() + "\n");
            }
        }
        return message.toString();
    }

    /**
     * Checks if a directory is a valid existing one.
     *
     * @param directory the name of the directory to check
     * @return the error message (empty string if it is a valid directory)
     */
    protected static final String checkDirectory(final String directory) {
        final File f = new File(directory);
        // isDirectory() is false both for a missing path and for a regular file, so both give the
        // same message.
        if (!f.isDirectory()) {
            return "\t! Le chemin " + directory + " N'EST PAS un répertoire"
                    + "!\n";
        }
        return "";
    }

    /**
     * Checks if a pathname is pointing to a valid existing file.
     *
     * @param pathname the pathname to verify
     * @return the error message (empty string if it is a valid file)
     */
    protected static final String checkFile(final String pathname) {
        final File f = new File(pathname);
        if (!f.isFile()) {
            // The absolute path is shown so a relative name reveals where it was looked for.
            return "\t! Le pathname '" + f.getAbsolutePath()
                + "' NE POINTE PAS vers un fichier!\n";
        }
        return "";
    }
}
