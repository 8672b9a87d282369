// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network.event;

/**
 * Reading from the server failed.
 */
public class SessionExceptionEvent extends SessionEvent {

    private static final long serialVersionUID = 1L;

    private final Exception exception;

    public SessionExceptionEvent(Object source, Exception exception) {
        super(source, null, exception.getMessage());
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
