/*
 * Stand-in for the SonicMQ client (progress.message.jclient), which no public
 * registry serves: it hands the work on to the ActiveMQ client.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageTransformation;
import org.apache.activemq.MessageTransformer;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.JMSExceptionSupport;

/**
 * Queue connection factory reaching a broker given as {@code host:port}.
 */
public class QueueConnectionFactory extends ActiveMQConnectionFactory {

    /** Property marking the map message that carries a {@link MultipartMessage}. */
    private static final String MULTIPART = "JMS_MultipartMessage";

    /**
     * Constructs a factory for the broker at {@code host:port}.
     *
     * @param brokerURL the broker, as {@code host:port}
     */
    public QueueConnectionFactory(final String brokerURL) {
        super("tcp://" + brokerURL);
        setTransformer(new MultipartTransformer());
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

    /**
     * Carries a {@link MultipartMessage} across the broker: the contents of its
     * parts travel in the body of a map message, keyed by their index, marked with
     * {@link #MULTIPART}, which becomes a {@link MultipartMessage} again on the way in.
     */
    private static final class MultipartTransformer implements MessageTransformer {

        @Override
        public Message producerTransform(final Session session, final MessageProducer producer,
                final Message message) throws JMSException {
            if (!(message instanceof MultipartMessage)) {
                return null;
            }
            final MultipartMessage multipart = (MultipartMessage) message;
            final ActiveMQMapMessage carrier = new ActiveMQMapMessage();
            ActiveMQMessageTransformation.copyProperties(multipart, carrier);
            carrier.setBooleanProperty(MULTIPART, true);
            for (int i = 0; multipart.getPart(i) != null; i++) {
                carrier.setObject(String.valueOf(i), multipart.getPart(i).getContent());
            }
            return carrier;
        }

        @Override
        public Message consumerTransform(final Session session, final MessageConsumer consumer,
                final Message message) throws JMSException {
            if (!(message instanceof MapMessage) || !message.propertyExists(MULTIPART)) {
                return null;
            }
            final MultipartMessage multipart = new MultipartMessage();
            ActiveMQMessageTransformation.copyProperties(message, multipart);
            try {
                multipart.removeProperty(MULTIPART);
            } catch (final IOException e) {
                throw JMSExceptionSupport.create(e);
            }
            final MapMessage carrier = (MapMessage) message;
            for (int i = 0; carrier.itemExists(String.valueOf(i)); i++) {
                multipart.addPart(new Part(carrier.getObject(String.valueOf(i))));
            }
            return multipart;
        }
    }
}
