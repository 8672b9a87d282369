/*
 * Keeps one XMPP connection to a Jabber server and sends instant messages over it, retrying with
 * fresh logins. start restores the stored settings, which may open or close the session, then
 * registers a settings listener on the JMS event service and starts a disconnect thread; stop
 * interrupts that thread, ends the session and removes the listener. The connection, connected
 * flag and last error are shared by the session methods and both sendMessage overloads. Those
 * methods lock on this instance, so a send, a session change or a settings change runs one at a
 * time.
 */
package com.torrotix.anthill3.services.im.xmpp;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.im.jabber.JabberSettings;
import com.torrotix.anthill3.domain.singleton.im.jabber.JabberSettingsFactory;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.JMSEventService;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class XmppImServiceServer
    extends XmppImService {
    /*
     * Fields
     */
    private static final Logger log = Logger.getLogger(XmppImServiceServer.class);

    private XmppSettingsStoredEventListener listener = null;
    private XmppDisconnectThread disconnectThread = null;

    protected JabberSettings settings = null;
    private String lastErrorMessage = null;
    private boolean isConnected = false;
    private boolean isSendingMessage = false;

    private XMPPConnection connection = null;
    private XmppConnectionListener connectionListener = null;

    @Override
    public synchronized void start()
        throws ServiceLifecycleException {

        try {
            JabberSettingsFactory factory = JabberSettingsFactory.getInstance();
            // Settings are applied first, so when they are in use a connection is opened here,
            // before the JMS listener and the disconnect thread exist.
            setXmppSettings(factory.restore());

            this.connectionListener = new XmppConnectionListener(this);

            this.listener = new XmppSettingsStoredEventListener(this);

            JMSEventService jmsEventService =
                (JMSEventService) DistributedEventServiceFactory.getEventService();
            // The listener is kept in a field so that stop can remove the same object it
            // registered.
            jmsEventService.registerEventListener(listener);

            this.disconnectThread = new XmppDisconnectThread(this);
            this.disconnectThread.start();
        }
        catch(PersistenceException e) {
            // Only a restore failure is wrapped here; other runtime failures in start propagate
            // unchanged.
            throw new ServiceLifecycleException(e);
        }
    }

    @Override
    public synchronized void stop()
        throws ServiceLifecycleException {

        if (this.disconnectThread != null) {
            // The disconnect thread is interrupted before the session is closed, and the listener
            // is removed last.
            this.disconnectThread.interrupt();
        }

        endSession();

        // Remove the event listener
        if (listener != null) {
            JMSEventService jmsEventService =
                (JMSEventService) DistributedEventServiceFactory.getEventService();
            jmsEventService.removeEventListener(listener);
        }
    }

    /**
     * @return Most recent error from Jabber...null if none
     */
    public String getLastConnectionError() {
        return this.lastErrorMessage;
    }

    @Override
    public String getLastErrorMessage() {
        return this.lastErrorMessage;
    }

    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    @Override
    public synchronized boolean isConnected() {
        return this.isConnected;
    }

    /**
     * @param connected the connected to set
     */
    public synchronized void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public synchronized boolean isSendingMessage() {
        return this.isSendingMessage;
    }

    public synchronized void setSendingMessage(boolean isSendingMessage) {
        this.isSendingMessage = isSendingMessage;
    }

    synchronized void setXmppSettings(JabberSettings settings) {
        this.settings = settings;
        // Settings that are present and in use always force a new login, even if a connection is
        // already open.
        if ((settings != null) && settings.getUsed()) {
            resetSession();
        }
        else if (settings != null) {
            endSession();
        }
        else {
            // With null settings any existing connection is left as it is; only a debug line is
            // written.
            log.debug("XMPP IM is not configured!");
        }
    }

    /**
     * Sends an Xmpp instant message.
     * @param toRecipientArray String array - Xmpp instant message recipients
     * @param message String - IM message
     * @throws AnthillException if the XMPP infrastructure is not configured or an error occurs
     * sending the message.
     */
    public synchronized void sendMessage(String[] toRecipientArray, String message)
        throws AnthillException {
        // When settings are missing or not used, nothing is sent and no error
        // is raised.
        if ((settings != null) && settings.getUsed()) {
            try {
                // A null array is treated like an empty one and only produces a warning.
                int sz = (toRecipientArray == null) ? 0 : toRecipientArray.length;

                if (sz > 0) {
                    for (String recipient: toRecipientArray) {
                        try {
                            sendMessage(recipient, message);
                        }
                        catch (IllegalStateException e) {
                            // An IllegalStateException stops the loop, so the remaining recipients
                            // are skipped, and the outer catch wraps it. Any other failure is
                            // logged for that recipient and the loop moves on to the next one.
                            throw e;
                        }
                        catch (Exception e) {
                            log.debug("Could not send XMPP IM to: " + recipient, e);
                            log.error("Could not send XMPP IM to: " + recipient);
                        }
                    }
                }
                else {
                    log.warn("XMPP IM not sent! No recipients found!");
                }
            }
            catch (Exception e) {
                throw new AnthillException("Error sending XMPP IM: " + e.getMessage(), e);
            }
        }
        else {
            log.info("Skipping XMPP IM notification: XMPP IM notifications disabled.");
        }
    }

    /**
     * Starts the xmpp session
     */
    public synchronized void startSession() {
        try {
            // this.settings must be non-null when this runs, because host, port, domain and login
            // credentials are all read from it.
            ConnectionConfiguration config = new ConnectionConfiguration(this.settings.getHost(),
                this.settings.getPort(), this.settings.getDomain());

            this.connection = new XMPPConnection(config);

            this.connection.login(this.settings.getUserName(), this.settings.getPassword(),
                this.settings.getDomain());

            // The connection listener is attached only after a successful login, and the last
            // error is cleared.
            this.connection.addConnectionListener(this.connectionListener);
            this.isConnected = true;
            this.lastErrorMessage = null;
        }
        catch (XMPPException ex) {
            // No exception escapes. The connection is closed and dropped and the message is kept
            // for getLastConnectionError. The connected flag is left as it was.
            if (this.connection != null) {
                this.connection.close();
            }
            this.connection = null;
            this.lastErrorMessage = ex.getMessage();
        }
    }

    /**
     * Resets the Xmpp Session by ending a current session and
     * creating a new one.
     */
    public synchronized void resetSession() {
        endSession();
        startSession();
    }

    /**
     * Terminates the current Xmpp session
     */
    public synchronized void endSession() {
        if (this.connection != null) {
            this.connection.removeConnectionListener(this.connectionListener);

            this.connection.close();

            // The connected flag is cleared only when a connection existed, so calling this with
            // no connection changes nothing.
            this.isConnected = false;
            this.connection = null;
        }
    }

    public synchronized void sendMessage(String user, String message)
        throws AnthillException {
        setSendingMessage(true);

        try {
            int retry = 3;
            boolean failed = true;
            String messageError = null;

            // A missing connection gets one login attempt before the retry loop, and this attempt
            // does not use up a retry.
            if (connection == null) {
                startSession();
            }

            // Each pass either sends, uses one retry, or resets and uses one retry. For example,
            // if the server rejects every login, the first attempt fails, three resets take retry
            // from 3 to 0, the connection stays null and the flag false, and the
            // IllegalStateException below is thrown.
            while (retry > 0 && failed) {
                if (connection != null && isConnected == true) {
                    Chat chat = connection.createChat(user);

                    if (chat != null) {
                        try {
                            chat.sendMessage(message);
                            failed = false;
                        }
                        catch (XMPPException e) {
                            // Only the first send failure, while retry is still 3, is logged and
                            // forces a new session. Later failures just use up an attempt and keep
                            // the newest error text.
                            if (retry == 3) {
                                log.error(e.getMessage(), e);
                                resetSession();
                            }

                            retry--;
                            messageError = e.getMessage();
                        }
                    }
                    else {
                        // A null chat uses up an attempt without resetting the session.
                        retry--;
                    }
                }
                else {
                    resetSession();
                    retry--;
                }
            }

            if (failed) {
                if (messageError == null) {
                    // When no send error was recorded, the reason is taken from the last failed
                    // login.
                    messageError = getLastConnectionError();
                }

                // No connection together with a false flag means a login never succeeded. This
                // case is reported as an IllegalStateException so the array overload stops. A
                // connection that is up but cannot deliver gives an AnthillException instead.
                if (connection == null && isConnected == false) {
                    throw new IllegalStateException("We could not connect to the XMPP Server");
                }

                throw new AnthillException("Unable to connect to server/send message: " + messageError);
            }
        }
        finally {
            // The sending flag is cleared on every exit, including both exceptions thrown above.
            setSendingMessage(false);
        }
    }

    public void processMessage(Chat arg0, Message arg1) {

    }
}
