package lu.solronix.services.cci.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

import lu.solronix.services.cci.ConnectionImpl;
import lu.solronix.services.cci.Record;
import lu.solronix.services.cci.UnknownConnectionException;
import lu.solronix.services.cci.exceptions.ParameterException;

/**
 * Cette classe pour Connexion Socket permet de créer un serveur ou client
 * socket. En mode listen, le serveur est mis en attente sur un port donné et
 * écoute si une application lui envoi des messages.
 * En mode send, un client se connecte à une autre application.
 * Description des paramètres :
 * - action : précise le serveur se met en mode listen pour attendre que
 * 			  un réception de données
 * 		 : ou un send pour envoyer de l'information à une autre application.
 * - servername : nom du serveur soit par son nom d'hôte soit par son adresse
 * 		IP.
 * - port : numéro de port : entier
 * - timeout : en mode listen, c'est le timeout en ms où le serveur attend
 * 		un message sur le port indiqué.
 *
 */
public class ConnectionSocket extends ConnectionImpl {

	/** 	Constante pour faire référence au nom du serveur. */
	public static final String SOCKET_SERVERNAME 			= "servername";
	/** 	Constante pour faire référence au port de communication.  */
	public static final String SOCKET_PORT 					= "port";
	/** 	Constante pour faire référence au timeout de communication.  */
	public static final String SOCKET_TIMEOUT  			    = "timeout";
	/** 	Constante pour faire référence au mode de communication.  */
	public static final String SOCKET_ACTION  				= "action";

	/**
	 * Actions are matched case-sensitively. Any other value makes connect open nothing.
	 */
	private static final String ACTION_LISTEN  				= "listen";
	private static final String ACTION_SEND  				= "send";

	/**
	 * Only the socket matching the action is ever set, serverSocket for listen and clientSocket
	 * for send.
	 */
	private ServerSocket serverSocket;
	private Socket clientSocket;

	/**
	 * Initialisation de la carte en Socket.
	 */
	public ConnectionSocket() {
	}


	/**
	 * Initialisation de la carte en Socket.
	 * @param id l'id de la connexion
	 */
	public ConnectionSocket(String id) {
		super(id);
	}


	/**
	 * Initialisation de la carte en Socket.
	 * @param id l'id de la connexion
	 * @param props les propriétés de la connexion
	 */
	public ConnectionSocket(String id, Properties props) {
		super(id, props);
	}


	/**
	 * Vérifie que les propriétés requises soient correctes pour cette connexion.
	 * @param silent true si l'on ne veut pas lever d'exception en cas d'erreur
	 * @return true si les propriétés sont correctes, false sinon
	 * @throws ParameterException en cas de problème sur un paramètre
	 */
	@Override
	protected boolean isCorrectLight(boolean silent) throws ParameterException {
		// All parameter messages are collected, so one exception can report several problems.
		StringBuffer messageGlobal = new StringBuffer();

		// The port is required in both modes.
		messageGlobal.append(checkParameter(SOCKET_PORT, Integer.class, true));

		String messageReturned = checkParameter(SOCKET_ACTION, String.class, true);
		String action = getProperty(SOCKET_ACTION);
		// If the action itself is missing or invalid, only its message is reported. Listen then
		// needs a timeout, and every other action needs a servername.
		if (isFilled(messageReturned)) {
			messageGlobal.append(messageReturned);
		} else if (ACTION_LISTEN.equals(action))	{
			messageGlobal.append(checkParameter(SOCKET_TIMEOUT, Long.class, true));
		} else {
			messageGlobal.append(checkParameter(SOCKET_SERVERNAME, String.class, true));
		}

		// silent only suppresses the exception. The result is still false when any message was
		// collected.
		if (messageGlobal.length()>0 && !silent) {
			throw new ParameterException(messageGlobal.toString());
		} else {
			return messageGlobal.length()==0;
		}
	}



	/**
	 * Permet d'indiquer si la connexion est active. Simplificateur de la méthode
	 * isConnected vue dans les connecteurs.
	 * @return true si la connexion est active
	 */
	public boolean isConnected() {
		// A closed or never-opened socket counts as disconnected. Either open socket is enough for
		// true.
		return ((serverSocket!=null && !serverSocket.isClosed()) ||
				(clientSocket!=null && !clientSocket.isClosed()));
	}


	/**
	 * Ouvre le serveur socket (mode listen) ou la connexion client
	 * (mode send) selon les propriétés de la connexion.
	 * @throws UnknownConnectionException en cas de problème avec le réseau
	 */
	public void connect() throws UnknownConnectionException {
		String serverName = getProperty(SOCKET_SERVERNAME);
		// The port is parsed in both modes. A NumberFormatException here is not wrapped in
		// UnknownConnectionException.
		int port = Integer.parseInt(getProperty(SOCKET_PORT));
		String action = getProperty(SOCKET_ACTION);
		try {
			if (ACTION_LISTEN.equals(action)) {
				// The timeout is in milliseconds and bounds each accept() in receive. Per
				// java.net, 0 means wait indefinitely.
				int timeout = Integer.parseInt(getProperty(SOCKET_TIMEOUT));
				serverSocket = new ServerSocket(port);
				serverSocket.setSoTimeout(timeout);
			} else if (ACTION_SEND.equals(action)) {
				// The Socket constructor connects immediately. servername may be a host name or an
				// IP address.
				clientSocket = new Socket(serverName, port);
			}
		} catch (IOException e) {
			throw new UnknownConnectionException(e);
		}
	}


	/**
	 * On ne fait rien.
	 * @param sessionId l'identifiant de la session
	 */
	public void reconnect(String sessionId) {
	}


	/**
	 * Ferme les sockets ouverts.
	 * @return true si la déconnexion a réussi, false sinon
	 */
	public boolean disconnect() {
		// An IOException on the server close skips the client close and returns false.
		try	{

			if (serverSocket!=null && !serverSocket.isClosed()) {
				serverSocket.close();
				serverSocket = null;
			}
			if (clientSocket!=null && !clientSocket.isClosed()) {
				clientSocket.close();
				clientSocket = null;
			}
			return true;

		} catch (IOException e)	{
			return false;
		}
	}



	/**
	 * On ne fait rien.
	 * @param in l'enregistrement à envoyer
	 */
	public void send(Record in) {
	}


	/**
	 * Non implémenté.
	 * @param in l'enregistrement ne servant pas
	 * @return toujours null
	 */
	public Record sendReceive(Record in) {
		return null;
	}


	/**
	 * Permet de lire un record au serveur de socket.
	 * @return l'enregistement récuperé. Il s'agit des données contenues
	 * dans le socket, ou null si le timeout est atteint ou si le message est vide.
	 * @throws UnknownConnectionException en cas d'erreur
	 */
	public Record receive() throws UnknownConnectionException {
		Record record = null;
		Socket currentSocket = null;
		DataInputStream in = null;
		try {
			StringBuffer messageBuffer = new StringBuffer();
			// receive requires listen mode, because serverSocket is only created there. accept()
			// waits at most the configured timeout.
			currentSocket = serverSocket.accept();
			in = new DataInputStream(currentSocket.getInputStream());
			int byteValue = -1;
			// The message ends only at end of stream, so the sender must close or shut down its
			// output.
			while ((byteValue = in.read()) != -1) {
				// Each byte becomes the char with the same value, 0 to 255, so multi-byte text is
				// not decoded. For example, UTF-8 "é" (0xC3 0xA9) arrives as two chars.
				messageBuffer.append((char)byteValue);
			}

			String message = messageBuffer.toString();
			// A blank or whitespace-only message returns null, just like a timeout.
			if (message!=null && message.trim().length()>0) {
				// on ajoute un sous-record portant le nom de la DTD associée au message
				String propertyName = "DTDAssocie";
				Object propertyValue = "AlertApiCommand";
				Record propertyRecord = new Record(propertyName);
				propertyRecord.setValue(propertyValue);
				record = new Record();
				record.setValue(message);
				record.addRecord(propertyRecord);
			}
		} catch (SocketTimeoutException ste) {
			// Aucun message reçu avant le timeout: on retourne null
		} catch (IOException e) {
			// Other I/O errors are wrapped, keeping the cause.
			throw new UnknownConnectionException(e.getMessage(),e);

		} finally {
			// Only the accepted connection is closed. The server socket stays open for the next
			// receive. Close errors are ignored so they do not replace the result or a thrown
			// exception.
			try {
				if (in!=null) {
					in.close();
				}
				if (currentSocket!=null) {
					currentSocket.close();
				}
			} catch (IOException ioEx) {
			}
		}
		return record;
	}




	/**
	 * Retourne la description textuelle de la connexion.
	 * @return la description
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CONNECTION [");
		sb.append(this.getClass().getName());
		sb.append("]\t\t[");
		sb.append(super.toString());
		sb.append("]\n");
		sb.append("\t- action\t\t=" + getProperty(SOCKET_ACTION)+"\n");
		sb.append("\t- servername\t\t=" + getProperty(SOCKET_SERVERNAME)+"\n");
		sb.append("\t- port\t\t\t=" + getProperty(SOCKET_PORT)+"\n");
		sb.append("\t- timeout\t\t=" + getProperty(SOCKET_TIMEOUT)+"\n");
		sb.append("\n");
		return sb.toString();
	}


	/**
	 * On ne fait rien.
	 */
	public void beginTrans() {
		// on ne fait rien
	}


	/**
	 * On ne fait rien.
	 */
	public void commitTrans() {
		// on ne fait rien
	}


	/**
	 * Les transactions ne sont pas utilisées.
	 * @return false
	 */
	public boolean isTransactionUsed() {
		return false;
	}


	/**
	 * On ne fait rien.
	 */
	public void rollbackTrans() {
		// on ne fait rien
	}
}
