/*
 * Stand-in for the SonicMQ client (progress.message.jclient), which no public
 * registry serves: it hands the work on to the ActiveMQ client.
 */
package progress.message.jclient;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.command.ActiveMQMessage;

/**
 * JMS message made of several parts.
 */
public class MultipartMessage extends ActiveMQMessage {

    private final List<Part> parts = new ArrayList<Part>();

    /**
     * Adds a part at the end of the message.
     *
     * @param part the part to add
     */
    public void addPart(final Part part) {
        parts.add(part);
    }

    /**
     * Gives the part at the given index (the first is 0).
     *
     * @param index the index of the part
     * @return the part, or null if there is none at that index
     */
    public Part getPart(final int index) {
        return (index >= 0 && index < parts.size()) ? parts.get(index) : null;
    }
}
