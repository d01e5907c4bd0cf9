/*
 * Stand-in for the SonicMQ client (progress.message.jclient), which no public
 * registry serves: it hands the work on to the ActiveMQ client.
 */
package progress.message.jclient;

/**
 * One part of a {@link MultipartMessage}.
 */
public class Part {

    private final Object content;

    /**
     * Constructs a part holding the given content.
     *
     * @param content the content of the part
     */
    public Part(final Object content) {
        this.content = content;
    }

    /**
     * Gives the content of the part.
     *
     * @return the content
     */
    public Object getContent() {
        return content;
    }
}
