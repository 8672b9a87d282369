// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ymsg.network.event.SessionErrorEvent;
import ymsg.network.event.SessionEvent;
import ymsg.network.event.SessionExceptionEvent;
import ymsg.network.event.SessionListener;

/**
 * A Yahoo Messenger session. The line protocol: the client sends "LOGIN <user> <password>" and
 * the server answers "OK", "LOCKED" or anything else for a refusal. A message goes out as
 * "MSG <user> <text>" with backslash, CR and LF escaped, and comes in the same way (then
 * messageReceived); an "ERR <text>" line reaches errorPacketReceived, and the end of the
 * connection connectionClosed. Status: 0 unstarted, 1 signing in, 2 signed in, 3 failed or closed.
 */
public class Session {

    private final ConnectionHandler connectionHandler;
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();

    private volatile int status = 0;
    private Socket socket;
    private Writer out;

    public Session(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void addSessionListener(SessionListener listener) {
        listeners.add(listener);
    }

    public int getSessionStatus() {
        return status;
    }

    /**
     * Signs in and waits for the answer.
     * @throws IllegalStateException when the session is not unstarted
     */
    public void login(String userName, String password)
        throws IllegalStateException, IOException, AccountLockedException, LoginRefusedException {
        synchronized (this) {
            if (status != 0) {
                throw new IllegalStateException("Session is not unstarted");
            }
            status = 1;
        }
        Socket s = null;
        try {
            s = connectionHandler.open();
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write("LOGIN " + userName + " " + password + "\n");
            w.flush();
            String answer = in.readLine();
            if ("LOCKED".equals(answer)) {
                throw new AccountLockedException("Account " + userName + " is locked");
            }
            if (!"OK".equals(answer)) {
                throw new LoginRefusedException("Login refused: " + (answer == null ? "connection closed" : answer));
            }
            final Socket connected = s;
            synchronized (this) {
                socket = s;
                out = w;
                status = 2;
            }
            Thread reader = new Thread("Yahoo session " + userName) {
                @Override
                public void run() {
                    read(connected, in);
                }
            };
            reader.setDaemon(true);
            reader.start();
        }
        catch (IOException e) {
            status = 3;
            close(s);
            throw e;
        }
        catch (LoginRefusedException e) {
            status = 3;
            close(s);
            throw e;
        }
    }

    private void read(Socket s, BufferedReader in) {
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("MSG ")) {
                    int space = line.indexOf(' ', 4);
                    String from = space < 0 ? line.substring(4) : line.substring(4, space);
                    String text = space < 0 ? "" : unescape(line.substring(space + 1));
                    for (SessionListener listener : listeners) {
                        listener.messageReceived(new SessionEvent(this, from, text));
                    }
                }
                else if (line.startsWith("ERR ")) {
                    for (SessionListener listener : listeners) {
                        listener.errorPacketReceived(new SessionErrorEvent(this, line.substring(4)));
                    }
                }
            }
        }
        catch (IOException e) {
            if (isCurrent(s)) {
                for (SessionListener listener : listeners) {
                    listener.inputExceptionThrown(new SessionExceptionEvent(this, e));
                }
            }
        }
        // a connection that reset or logout closed is not reported
        if (fail(s)) {
            for (SessionListener listener : listeners) {
                listener.connectionClosed(new SessionEvent(this));
            }
        }
    }

    private synchronized boolean isCurrent(Socket s) {
        return s != null && s == socket;
    }

    /**
     * Closes the connection and marks the session failed if it is still the current one.
     * @return true when it was the current one
     */
    private boolean fail(Socket s) {
        boolean current;
        synchronized (this) {
            current = isCurrent(s);
            if (current) {
                socket = null;
                out = null;
                status = 3;
            }
        }
        close(s);
        return current;
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            }
            catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * Sends a message to a user.
     * @throws IllegalStateException when the session is not signed in
     */
    public synchronized void sendMessage(String to, String message) throws IllegalStateException, IOException {
        if (status != 2 || out == null) {
            throw new IllegalStateException("Not signed in");
        }
        out.write("MSG " + to + " " + escape(message) + "\n");
        out.flush();
    }

    /**
     * Drops the connection, if any, and returns the session to unstarted so it can sign in again.
     */
    public void reset() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
            status = 0;
        }
        close(s);
    }

    private static String escape(String text) {
        return (text == null ? "" : text).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                result.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
