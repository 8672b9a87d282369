/*
 * Watches a YahooSession and acts only when its connection closes: it logs the close and, if
 * auto-reconnect is on and the last login worked, calls the session's login() again. Every other
 * callback is empty, so those events are ignored.
 */
package com.torrotix.anthill3.services.im.yahoo;

import org.apache.log4j.Logger;

import ymsg.network.event.SessionChatEvent;
import ymsg.network.event.SessionConferenceEvent;
import ymsg.network.event.SessionErrorEvent;
import ymsg.network.event.SessionEvent;
import ymsg.network.event.SessionExceptionEvent;
import ymsg.network.event.SessionFileTransferEvent;
import ymsg.network.event.SessionFriendEvent;
import ymsg.network.event.SessionListener;
import ymsg.network.event.SessionNewMailEvent;
import ymsg.network.event.SessionNotifyEvent;

class YahooSessionListener implements SessionListener {
    /** Log4j logger */
    private static Logger log = Logger.getLogger(YahooSessionListener.class);

    /**
     * The session whose flags are checked and whose login() is called on each close. The session's
     * no-argument constructor passes itself here when it registers this listener.
     */
    private YahooSession session = null;
    
    public YahooSessionListener(YahooSession session) {
        this.session = session;
    }

    protected YahooSession getSession() {
        return session;
    }

    public void connectionClosed(SessionEvent event) {
        log.info("Yahoo Messenger Connection closed!");
        // With auto-reconnect off, a closed connection is only logged.
        if (getSession().isAutoReconnect()) {
            // only reconnect if the last login succeeded
            if (getSession().getPreviousStatus() == 2) {
                // Does nothing unless the session status is 0 or 3. In those states it resets the
                // session and logs in again with the stored user name and password.
                getSession().login();
            }
        }
    }
    
    /**
     * Empty because these events need no handling here.
     */
    public void fileTransferReceived(SessionFileTransferEvent e) {
    }

    public void listReceived(SessionEvent event) {
    }

    public void messageReceived(SessionEvent event) {
    }

    public void buzzReceived(SessionEvent event) {
    }

    public void offlineMessageReceived(SessionEvent event) {
    }

    public void errorPacketReceived(SessionErrorEvent event) {
    }

    public void inputExceptionThrown(SessionExceptionEvent event) {
    }

    public void newMailReceived(SessionNewMailEvent event) {
    }

    public void notifyReceived(SessionNotifyEvent event) {
    }

    public void contactRequestReceived(SessionEvent event) {
    }

    public void contactRejectionReceived(SessionEvent event) {
    }

    public void conferenceInviteReceived(SessionConferenceEvent event) {
    }

    public void conferenceInviteDeclinedReceived(SessionConferenceEvent event) {
    }

    public void conferenceLogonReceived(SessionConferenceEvent event) {
    }

    public void conferenceLogoffReceived(SessionConferenceEvent event) {
    }

    public void conferenceMessageReceived(SessionConferenceEvent event) {
    }

    public void friendsUpdateReceived(SessionFriendEvent event) {
    }

    public void friendAddedReceived(SessionFriendEvent event) {
    }

    public void friendRemovedReceived(SessionFriendEvent event) {
    }

    public void chatLogonReceived(SessionChatEvent event) {
    }
    
    public void chatLogoffReceived(SessionChatEvent event) {
    }
    
    public void chatMessageReceived(SessionChatEvent event) {
    }
    
    public void chatUserUpdateReceived(SessionChatEvent event) {
    }
    
    public void chatConnectionClosed(SessionEvent event) {
    }
    
    public void chatCaptchaReceived(SessionChatEvent event) {
    }
}
