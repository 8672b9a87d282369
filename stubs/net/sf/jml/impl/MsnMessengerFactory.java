// Stand-in for the JML MSN Messenger library (net.sf.jml), which no registry serves: it speaks
// one line of text per message over a plain socket to the host and port that the system
// properties net.sf.jml.host and net.sf.jml.port name (localhost and 1863 when unset).
package net.sf.jml.impl;

import net.sf.jml.MsnMessenger;

/**
 * Makes messengers for an account.
 */
public final class MsnMessengerFactory {

    private MsnMessengerFactory() {
    }

    public static MsnMessenger createMsnMessenger(String email, String password) {
        return new SocketMsnMessenger(email, password,
            System.getProperty("net.sf.jml.host", "localhost"),
            Integer.getInteger("net.sf.jml.port", 1863).intValue());
    }
}
