/*
 * Stand-in for the SonicMQ client (progress.message.jclient), which no public
 * registry serves: it hands the work on to the ActiveMQ client.
 */
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

/**
 * Queue connection factory reaching a broker given as {@code host:port}.
 */
public class QueueConnectionFactory extends ActiveMQConnectionFactory {

    /**
     * Constructs a factory for the broker at {@code host:port}.
     *
     * @param brokerURL the broker, as {@code host:port}
     */
    public QueueConnectionFactory(final String brokerURL) {
        super("tcp://" + brokerURL);
    }

    /**
     * Makes the connections of the class {@link Connection}.
     *
     * @param transport the transport to the broker
     * @param stats the factory statistics
     * @return the new connection
     * @throws Exception if the connection can't be made
     */
    @Override
    protected ActiveMQConnection createActiveMQConnection(final Transport transport,
            final JMSStatsImpl stats) throws Exception {
        return new Connection(transport, getClientIdGenerator(),
                getConnectionIdGenerator(), stats);
    }
}
