package com.torrotix.anthill3.services.im.msn;

import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnMessengerListener;

import org.apache.log4j.Logger;

/**
 * Forwards JML messenger callbacks to the service; each callback only logs and then sets the
 * service's connected flag.
 */
class MsnAnthillMessageListener implements MsnMessengerListener {

    private static final Logger log = Logger.getLogger(MsnImServiceServer.class.getName());
    
    private MsnImServiceServer service;

    // Static, because each new session's messenger gets a listener of its own.
    private static volatile MsnMessenger loggedInMessenger;

    /**
     * Constructor
     * @param service
     */
    MsnAnthillMessageListener(MsnImServiceServer service) {
        this.service = service;
    }
    
    /**
     * Getter for the service
     * @return
     */
    private MsnImServiceServer getService() {
        return service;
    }
    
    /*
     * @see net.sf.jml.event.MsnMessengerListener#exceptionCaught(net.sf.jml.MsnMessenger, java.lang.Throwable)
     */
    public void exceptionCaught(MsnMessenger messenger, Throwable exception) {
        // an error occurred while trying to login or logout the user
        log.debug("MSN IM login/logout error: " + exception.getMessage());
        // Any reported exception marks the service disconnected, whether it came from logging in
        // or logging out.
        getService().setConnected(false);
    }

    /*
     * @see net.sf.jml.event.MsnMessengerListener#loginCompleted(net.sf.jml.MsnMessenger)
     */
    public void loginCompleted(MsnMessenger messenger) {
        // login completed, able to send/recv message
        log.debug("MSN IM login successful...");
        // Only a completed login ever sets the flag to true.
        loggedInMessenger = messenger;
        getService().setConnected(true);
    }

    /*
     * @see net.sf.jml.event.MsnMessengerListener#logout(net.sf.jml.MsnMessenger)
     */
    public void logout(MsnMessenger messenger) {
        // messenger has logged out from MSN network
        log.debug("MSN IM logout...");
        // Logout of the most recently logged-in messenger clears the flag the same way an exception
        // does.
        MsnMessenger current = loggedInMessenger;
        if (current != null && current != messenger) {
            return;
        }
        getService().setConnected(false);
    }
    
}
