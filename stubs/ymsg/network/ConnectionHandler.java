// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network;

import java.io.IOException;
import java.net.Socket;

/**
 * How a session reaches its server.
 */
public abstract class ConnectionHandler {

    abstract Socket open() throws IOException;
}
