// Stand-in for the JML MSN Messenger library (net.sf.jml), which no registry serves: it speaks
// one line of text per message over a plain socket to the host and port that the system
// properties net.sf.jml.host and net.sf.jml.port name (localhost and 1863 when unset).
package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

/**
 * Hears what the server answers a messenger: sign-in completed, signed out, or a failure.
 */
public interface MsnMessengerListener {

    public void exceptionCaught(MsnMessenger messenger, Throwable throwable);

    public void loginCompleted(MsnMessenger messenger);

    public void logout(MsnMessenger messenger);
}
