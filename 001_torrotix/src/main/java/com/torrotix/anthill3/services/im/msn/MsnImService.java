package com.torrotix.anthill3.services.im.msn;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.anthill3.spring.SpringSupport;

/**
 * MSN IM Service 
 */
public abstract class MsnImService {

    /**
     * Cached service bean; it is set once by createInstance and never cleared here.
     */
    private static MsnImService instance;
    
    /**
     * Get the one instance of the service from the Spring context
     * @return MsnImService instance
     */
    public static MsnImService getInstance() {
        // This first check is unsynchronized; createInstance repeats it under the lock.
        if (MsnImService.instance == null) {
            createInstance();
        }
        
        return MsnImService.instance;
    }
    
    /**
     * Cache the service from the spring context
     */
    private static synchronized void createInstance() {
        // Re-checked under the class lock so that threads racing past the first check fetch the
        // bean only once.
        if (MsnImService.instance == null) {
            // The concrete class comes from the "msn-im-service" bean; the cast throws
            // ClassCastException if that bean is not an MsnImService.
            MsnImService.instance = (MsnImService) 
                SpringSupport.getInstance().getBean("msn-im-service");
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
     * Send an MSN IM Message
     * @param users
     * @param message
     * @throws AnthillException
     */
    public abstract void sendMessage(String[] users, String message) throws AnthillException;

    /**
     * Send a MSN IM Message
     * @param toRecipient - recipient of the msg 
     * @param message - message to send
     * @throws AnthillException
     */
    public abstract void sendMessage(String toRecipient, String message) throws AnthillException;
    
    /**
     * Returns last error message
     * @return
     */
    public abstract String getLastConnectionError();
    
    /**
     * Returns true if connected
     * @return
     */
    public abstract boolean isConnected();
    
}
