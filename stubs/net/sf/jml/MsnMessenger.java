// Stand-in for the JML MSN Messenger library (net.sf.jml), which no registry serves: it speaks
// one line of text per message over a plain socket to the host and port that the system
// properties net.sf.jml.host and net.sf.jml.port name (localhost and 1863 when unset).
package net.sf.jml;

import net.sf.jml.event.MsnMessengerListener;

/**
 * A signed-in (or signing-in) MSN account.
 */
public interface MsnMessenger {

    public void addMessengerListener(MsnMessengerListener listener);

    public void setLogIncoming(boolean logIncoming);

    public void setLogOutgoing(boolean logOutgoing);

    /**
     * Signs in without waiting; the listeners hear of the outcome.
     */
    public void login();

    public void logout();

    public void sendText(Email email, String text);
}
