package com.torrotix.anthill3.services.im.xmpp;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.anthill3.spring.SpringSupport;

/**
 * XMPP IM Service 
 */
public abstract class XmppImService {

    /**
     * Cached service bean; it is set once by createInstance and never cleared here.
     */
    private static XmppImService instance;
    
    /**
     * Get the one instance of the service from the Spring context
     * @return XmppImService instance
     */
    public static XmppImService getInstance() {
        // This first check is unsynchronized; createInstance repeats it under the lock.
        if (XmppImService.instance == null) {
            createInstance();
        }
        
        return XmppImService.instance;
    }
    
    /**
     * Cache the service from the spring context
     */
    private static synchronized void createInstance() {
        // Re-checked under the class lock so that threads racing past the first check fetch the
        // bean only once.
        if (XmppImService.instance == null) {
            // The concrete class comes from the "xmpp-im-service" bean; the cast throws
            // ClassCastException if that bean is not an XmppImService.
            XmppImService.instance = (XmppImService) 
                SpringSupport.getInstance().getBean("xmpp-im-service");
        }
    }
    
    /**
     * Start this service.
     * @throws ServiceLifecycleException if there is a problem starting this service.
     */
    public abstract void start() throws ServiceLifecycleException;

    /**
     * Stop this service.
     * @throws ServiceLifecycleException if there is a problem stopping this service.
     */
    public abstract void stop() throws ServiceLifecycleException;
    
    /**
     * Returns true if we are currently connected 
     * @return
     */
    public abstract boolean isConnected();
    
    /**
     * Returns last error message
     * @return
     */
    public abstract String getLastErrorMessage();
    
    /**
     * Returns last connection error
     * @return
     */
    public abstract String getLastConnectionError();

    /**
     * Send an XMPP IM Message
     * @param users
     * @param message
     * @throws AnthillException
     */
    public abstract void sendMessage(String[] users, String message) throws AnthillException;

    /**
     * Send a XMPP IM Message
     * @param toRecipient - recipient of the msg 
     * @param message - message to send
     * @throws AnthillException
     */
    public abstract void sendMessage(String toRecipient, String message) throws AnthillException;
}
