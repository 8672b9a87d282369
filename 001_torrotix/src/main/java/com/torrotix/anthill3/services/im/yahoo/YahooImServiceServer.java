package com.torrotix.anthill3.services.im.yahoo;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.im.yahoo.YahooSettings;
import com.torrotix.anthill3.domain.singleton.im.yahoo.YahooSettingsFactory;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.JMSEventService;

import org.apache.log4j.Logger;

/**
 * Service used to send Anthill messages through the Yahoo IM
 * system.
 */
public class YahooImServiceServer
    extends YahooImService {
    /*
     * Fields
     */
    private static final Logger log = Logger.getLogger(YahooImServiceServer.class.getName());
    
    private YahooSettingsStoredEventListener listener = null;
    private YahooSettings settings = null;
    
    @Override
    public synchronized void start() 
        throws ServiceLifecycleException {
        try {
            // Used settings trigger resetSession, which does nothing in this class.
            setYahooSettings(YahooSettingsFactory.getInstance().restore());
            
            this.listener = new YahooSettingsStoredEventListener(this);

            JMSEventService jmsEventService = (JMSEventService) DistributedEventServiceFactory.getEventService();
            jmsEventService.registerEventListener(listener);
        }
        catch(PersistenceException e) {
            throw new ServiceLifecycleException(e);
        }
    }
    
    @Override
    public synchronized void stop() 
        throws ServiceLifecycleException {
        
        // endSession does nothing, so stop() only removes the event listener.
        endSession();
        
        // Remove the event listener
        if (this.listener != null) {
            JMSEventService jmsEventService = 
                (JMSEventService) DistributedEventServiceFactory.getEventService();
            jmsEventService.removeEventListener(listener);
        }
    }
    
    /**
     * Sends an Yahoo instant message.
     * @param toRecipientArray String array - Yahoo instant message recipients
     * @param message String - IM message
     * @throws AnthillException if the Yahoo infrastructure is not configured or an error occurs 
     * sending the message.
     */
    public synchronized void sendMessage(String[] toRecipientArray, String message)
        throws AnthillException {

        try {
            int sz = ((toRecipientArray == null) ? 0 : toRecipientArray.length);
            
            // Every call to the single-recipient form throws an AnthillException, which is logged
            // and skipped. For example, three recipients give three logged errors, and this method
            // returns normally.
            if (sz > 0) {
                for (String recipient : toRecipientArray) {
                    try {
                        sendMessage(recipient, message);
                    }
                    catch (IllegalStateException e) {
                        throw e;
                    }
                    catch (Exception e) {
                        log.debug("Could not send Yahoo IM to: " + recipient, e);
                        log.error("Could not send Yahoo IM to: " + recipient);
                    }
                }
            }
            else {
                log.warn("Yahoo IM not sent! No recipients found!");
            }
        }
        catch (Exception e) {
            throw new AnthillException("Error sending Yahoo IM: " + e.getMessage(), e);
        }
    }
    
    /**
     * Always fails, since the Yahoo IM integration has been removed.
     * @param user
     * @param message
     * @throws AnthillException always
     */
    public synchronized void sendMessage(String user, String message)
        throws AnthillException {

        // Always throws, whatever the input.
        throw new AnthillException("Unable to send Yahoo IM. Yahoo IM integration has been removed.");
    }

    /**
     * @return always -1, since the Yahoo IM integration has been removed
     */
    public synchronized int getSessionStatus() {
        // -1 is the only value ever returned.
        int result = -1;
        return result;
    }

    /**
     * @return always null, since the Yahoo IM integration has been removed
     */
    public synchronized String getLastConnectionError() {
        String result = null;
        return result;
    }

    /**
     * Null settings are only logged. The session calls below have empty bodies, so no connection
     * is ever made.
     */
    synchronized void setYahooSettings(YahooSettings settings) {
        this.settings = settings;
        if ((settings != null) && settings.getUsed()) {
            resetSession();
        }
        else if (settings != null) {
            endSession();
        }
        else {
            log.debug("Yahoo IM is not configured!");
        }
    }

    /**
     * Keeps the same end-then-create order as the other IM services, though both steps are empty
     * here.
     */
    private synchronized void resetSession() {
        endSession();
        createSession();
    }

    /**
     * No-op: there is no Yahoo IM session to terminate.
     */
    private synchronized void endSession() {
    }

    /**
     * No-op: no Yahoo IM session is created.
     */
    private void createSession() {
    }
}
