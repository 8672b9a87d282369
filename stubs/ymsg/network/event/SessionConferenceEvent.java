// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network.event;

/**
 * An event about a conference; this stand-in's line protocol never produces one.
 */
public class SessionConferenceEvent extends SessionEvent {

    private static final long serialVersionUID = 1L;

    public SessionConferenceEvent(Object source) {
        super(source);
    }
}
