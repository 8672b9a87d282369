// Stand-in for the JML MSN Messenger library (net.sf.jml), which no registry serves: it speaks
// one line of text per message over a plain socket to the host and port that the system
// properties net.sf.jml.host and net.sf.jml.port name (localhost and 1863 when unset).
package net.sf.jml.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnMessengerListener;

/**
 * The line protocol: the client sends "LOGIN <email> <password>", and the server answers "OK"
 * (then loginCompleted) or anything else (then exceptionCaught). A message goes out as
 * "MSG <email> <text>" with backslash, CR and LF escaped; "LOGOUT" signs out. A "LOGOUT" line
 * from the server or the end of the connection reaches the listeners as logout.
 */
class SocketMsnMessenger implements MsnMessenger {

    private final String email;
    private final String password;
    private final String host;
    private final int port;
    private final List<MsnMessengerListener> listeners = new CopyOnWriteArrayList<MsnMessengerListener>();

    private Socket socket;
    private Writer out;
    private boolean signedIn;

    SocketMsnMessenger(String email, String password, String host, int port) {
        this.email = email;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    public void addMessengerListener(MsnMessengerListener listener) {
        listeners.add(listener);
    }

    public void setLogIncoming(boolean logIncoming) {
    }

    public void setLogOutgoing(boolean logOutgoing) {
    }

    public void login() {
        Thread reader = new Thread("MSN connection " + email) {
            @Override
            public void run() {
                connectAndRead();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void connectAndRead() {
        Socket s = null;
        boolean wasSignedIn = false;
        try {
            s = new Socket(host, port);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                socket = s;
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                out.write("LOGIN " + email + " " + password + "\n");
                out.flush();
            }
            String answer = in.readLine();
            if (!"OK".equals(answer)) {
                throw new IOException("Login refused: " + (answer == null ? "connection closed" : answer));
            }
            synchronized (this) {
                signedIn = true;
            }
            wasSignedIn = true;
            for (MsnMessengerListener listener : listeners) {
                listener.loginCompleted(this);
            }
            for (String line = in.readLine(); line != null && !"LOGOUT".equals(line); line = in.readLine()) {
                // incoming chat lines have no listener in this stand-in
            }
            if (close(s)) {
                for (MsnMessengerListener listener : listeners) {
                    listener.logout(this);
                }
            }
        }
        catch (IOException e) {
            // a connection that logout already closed has been reported there
            if (close(s)) {
                for (MsnMessengerListener listener : listeners) {
                    if (wasSignedIn) {
                        listener.logout(this);
                    }
                    else {
                        listener.exceptionCaught(this, e);
                    }
                }
            }
        }
    }

    public void logout() {
        Socket s;
        synchronized (this) {
            s = socket;
            if (out != null) {
                try {
                    out.write("LOGOUT\n");
                    out.flush();
                }
                catch (IOException e) {
                    // the connection is closed below anyway
                }
            }
        }
        if (s != null && close(s)) {
            for (MsnMessengerListener listener : listeners) {
                listener.logout(this);
            }
        }
    }

    public void sendText(Email to, String text) {
        synchronized (this) {
            if (!signedIn || out == null) {
                throw new IllegalStateException("Not signed in");
            }
            try {
                out.write("MSG " + to + " " + escape(text) + "\n");
                out.flush();
            }
            catch (IOException e) {
                for (MsnMessengerListener listener : listeners) {
                    listener.exceptionCaught(this, e);
                }
            }
        }
    }

    /**
     * Closes the connection if it is still the current one.
     * @return true when this call closed it
     */
    private synchronized boolean close(Socket s) {
        boolean current = s != null && s == socket;
        if (current) {
            signedIn = false;
            out = null;
            socket = null;
        }
        if (s != null) {
            try {
                s.close();
            }
            catch (IOException e) {
                // nothing left to do
            }
        }
        return current || (s == null && socket == null);
    }

    private static String escape(String text) {
        return (text == null ? "" : text).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }
}
