package com.torrotix.anthill3.services.im.yahoo;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.anthill3.spring.SpringSupport;

public abstract class YahooImService {

    private static YahooImService instance;

    /**
     * @return an instance of YahooImService
     */
    public static YahooImService getInstance() {
        // The bean is looked up on first use only; later calls return the stored instance without
        // entering the synchronized method.
        if (instance == null) {
            createInstance();
        }
        
        return instance;
    }
    

    /**
     * Looks up the service bean if it has not been created yet.
     */
    private synchronized static void createInstance() {
        // Checked again under the class lock so that callers racing on first use look up the bean
        // only once.
        if (instance == null) {
            instance = (YahooImService)SpringSupport.getInstance().getBean("yahoo-im-service");
        }
    }

    public abstract void start() throws ServiceLifecycleException;
    
    public abstract void stop() throws ServiceLifecycleException;

    /**
     * Sends a message to each of the given recipients.
     * @param toRecipientArray
     * @param message
     * @throws AnthillException
     */
    public abstract void sendMessage(String[] toRecipientArray, String message) throws AnthillException;
    
    /**
     * Sends a message to a single buddy specified
     * in the user field.
     * @param user
     * @param message
     * @throws AnthillException
     */
    public abstract void sendMessage(String user, String message) throws AnthillException;
    
    public abstract int getSessionStatus();
    
    public abstract String getLastConnectionError();
}
