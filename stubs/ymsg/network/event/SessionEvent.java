// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network.event;

import java.util.EventObject;

/**
 * Something that happened in a session: a message (with its sender and text) or the end of the
 * connection.
 */
public class SessionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String from;
    private final String message;

    public SessionEvent(Object source) {
        this(source, null, null);
    }

    public SessionEvent(Object source, String from, String message) {
        super(source);
        this.from = from;
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }
}
