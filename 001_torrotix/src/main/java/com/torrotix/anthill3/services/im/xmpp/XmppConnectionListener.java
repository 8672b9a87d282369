/*
 * Mirrors Smack connection closures into the connected flag of the XMPP server service. A normal
 * close clears the flag, and a close on error first records the exception message as the last
 * error. The reconnection callbacks do nothing, so this listener only ever sets the flag to false
 * and never back to true.
 */
package com.torrotix.anthill3.services.im.xmpp;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionListener;

/**
 * Listener for XMPP connection events 
 */
class XmppConnectionListener implements ConnectionListener {
    
    private static Logger log = Logger.getLogger(XmppConnectionListener.class);
    
    private final XmppImServiceServer service;
    
    /**
     * Constructor 
     */
    XmppConnectionListener(XmppImServiceServer service) {
        this.service = service;
    }

    /**
     * Getter for the XMPP IM Service instance
     * @return
     */
    XmppImServiceServer getService() {
        return this.service;
    }
    
    /*
     * @see org.jivesoftware.smack.ConnectionListener#connectionClosed()
     */
    public void connectionClosed() {
        log.debug("XMPP IM connection closed!");
        // The constructor accepts null, so each callback checks for a service before touching it.
        if (getService() != null) {
            getService().setConnected(false);
        }
    }

    /*
     * @see org.jivesoftware.smack.ConnectionListener#connectionClosedOnError(java.lang.Exception)
     */
    public void connectionClosedOnError(Exception exception) {
        log.debug("XMPP IM connection closed: " + exception.getMessage());
        if (getService() != null) {
            // The message is recorded before the flag is cleared; getMessage() may return null,
            // and that value is then stored and logged as it is.
            getService().setLastErrorMessage(exception.getMessage());
            getService().setConnected(false);
        }
    }
    
    /*
     * @see org.jivesoftware.smack.ConnectionListener#reconnectingIn(int)
     */
    public void reconnectingIn(int arg0) {
        // do nothing
    }

    /*
     * @see org.jivesoftware.smack.ConnectionListener#reconnectionFailed(java.lang.Exception)
     */
    public void reconnectionFailed(Exception arg0) {
        // do nothing
    }

    /*
     * @see org.jivesoftware.smack.ConnectionListener#reconnectionSuccessful()
     */
    public void reconnectionSuccessful() {
        // do nothing
    }
}
