// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network;

import java.io.IOException;
import java.net.Socket;

/**
 * A direct socket connection to the configured host and port.
 */
public class DirectConnectionHandler extends ConnectionHandler {

    private final String host;
    private final int port;

    public DirectConnectionHandler() {
        this.host = System.getProperty("ymsg.network.directHost", "localhost");
        this.port = Integer.getInteger("ymsg.network.directPort", 5050).intValue();
    }

    @Override
    Socket open() throws IOException {
        return new Socket(host, port);
    }
}
