// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network.event;

/**
 * Hears what happens in a session.
 */
public interface SessionListener {

    public void connectionClosed(SessionEvent event);

    public void messageReceived(SessionEvent event);

    public void errorPacketReceived(SessionErrorEvent event);

    public void inputExceptionThrown(SessionExceptionEvent event);
}
