/*
 * Stand-in for the SonicMQ client (progress.message.jclient), which no public
 * registry serves: it hands the work on to the ActiveMQ client.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.command.KeepAliveInfo;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

/**
 * Connection to the broker that can ping it at a regular interval.
 */
public class Connection extends ActiveMQConnection {

    /** Set as soon as the transport fails, before the exception listener hears of it. */
    private volatile boolean transportLost;

    /**
     * Constructs a connection on the given transport.
     *
     * @param transport the transport to the broker
     * @param clientIdGenerator the client id generator
     * @param connectionIdGenerator the connection id generator
     * @param stats the factory statistics
     * @throws Exception if the connection can't be made
     */
    protected Connection(final Transport transport, final IdGenerator clientIdGenerator,
            final IdGenerator connectionIdGenerator, final JMSStatsImpl stats) throws Exception {
        super(transport, clientIdGenerator, connectionIdGenerator, stats);
    }

    /**
     * Pings the broker every {@code interval} seconds (none when 0 or less)
     * until the connection is closed.
     *
     * @param interval the interval between two pings, in seconds
     * @throws JMSException if the ping can't be scheduled
     */
    public void setPingInterval(final long interval) throws JMSException {
        if (interval > 0) {
            getScheduler().executePeriodically(() -> {
                try {
                    asyncSendPacket(new KeepAliveInfo());
                } catch (final JMSException ignore) {
                    // the connection reports its own failures
                }
            }, interval * 1000);
        }
    }

    /**
     * Notes that the transport to the broker has failed, then reports it.
     *
     * @param error the failure of the transport
     */
    @Override
    public void onException(final IOException error) {
        transportLost = true;
        super.onException(error);
    }

    /**
     * Closes the connection; once the transport to the broker has failed,
     * returns quietly, as closing a closed connection does.
     *
     * @throws JMSException if the connection can't be closed
     */
    @Override
    public void close() throws JMSException {
        try {
            super.close();
        } catch (final JMSException e) {
            if (!transportLost) {
                throw e;
            }
        }
    }
}
