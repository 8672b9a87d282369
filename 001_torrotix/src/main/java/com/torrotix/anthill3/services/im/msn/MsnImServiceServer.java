package com.torrotix.anthill3.services.im.msn;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.im.msn.MsnSettings;
import com.torrotix.anthill3.domain.singleton.im.msn.MsnSettingsFactory;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.JMSEventService;

import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;
import net.sf.jml.impl.MsnMessengerFactory;

import org.apache.log4j.Logger;

/**
 * Service used to send Anthill messages through the MSN IM
 * system.
 */
public class MsnImServiceServer
    extends MsnImService {
    /*
     * Fields
     */
    private static final Logger log = Logger.getLogger(MsnImServiceServer.class.getName());

    private MsnSettingsStoredEventListener listener = null;
    private MsnDisconnectThread disconnectThread = null;
    
    protected MsnSettings settings = null;
    private String lastErrorMessage = null;
    private boolean isSendingMessage = false;
    
    private MsnMessenger messenger = null;
    private volatile boolean connected = false;
    
    @Override
    public synchronized void start() 
        throws ServiceLifecycleException {
        
        try {
            MsnSettingsFactory factory = MsnSettingsFactory.getInstance();
            // Used settings log in right away through resetSession; unused or missing settings end
            // any session, which does nothing when there is no messenger yet.
            setMsnSettings(factory.restore());
            
            this.listener = new MsnSettingsStoredEventListener(this);
            
            JMSEventService jmsEventService = (JMSEventService) DistributedEventServiceFactory.getEventService();
            jmsEventService.registerEventListener(listener);
            
            // The thread is started last. stop() interrupts it even when this method failed part
            // way.
            setDisconnectThread(new MsnDisconnectThread(this));
            getDisconnectThread().start();
        }
        catch(PersistenceException e) {
            throw new ServiceLifecycleException(e);
        }
    }
    
    @Override
    public synchronized void stop() 
        throws ServiceLifecycleException {
        
        // The null checks let stop() run even when start() never ran or failed early.
        if (getDisconnectThread() != null) {
            getDisconnectThread().interrupt();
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
     * @return Most recent error...null if none
     */
    public String getLastConnectionError() {
        return lastErrorMessage;
    }

    public String getLastErrorMessage() {
    	return lastErrorMessage;
    }
    
    public void setLastErrorMessage(String lastErrorMessage) {
    	this.lastErrorMessage = lastErrorMessage;
    }
    
    /**
     * @return true if the service is connected, false otherwise
     */
    public boolean isConnected() {
    	return connected;
    }
    
    /**
     * @param connected the connected to set
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized boolean isSendingMessage() {
        return this.isSendingMessage;
    }

    public synchronized void setSendingMessage(boolean isSendingMessage) {
        this.isSendingMessage = isSendingMessage;
    }

    /**
     * Null or unused settings end the session. Used settings always drop the current messenger and
     * log in again, even when it is already connected.
     */
    synchronized void setMsnSettings(MsnSettings settings) {
        this.settings = settings;
        if ((settings != null) && settings.getUsed()) {
            resetSession();
        }
        else {
            endSession();
        }
    }

    synchronized MsnSettings getMsnSettings() {
        return settings;
    }

    /**
     * Sends an MSN instant message.
     * @param toRecipientArray String array - MSN instant message recipients
     * @param message String - IM message
     * @throws AnthillException if the MSN infrastructure is not configured or an error occurs 
     * sending the message.
     */
    public synchronized void sendMessage(String[] toRecipientArray, String message)
        throws AnthillException {

        try {
            // A null array is treated like an empty one: a warning is logged and nothing is
            // thrown.
            int sz = (toRecipientArray == null) ? 0 : toRecipientArray.length;
    
            if (sz > 0) {
                for (String recipient : toRecipientArray) {
                    try {
                        sendMessage(recipient, message);
                    }
                    catch (IllegalStateException e) {
                        throw e;
                    }
                    catch (Exception e) {
                        log.debug("Could not send MSN IM to: " + recipient, e);
                        log.error("Could not send MSN IM to: " + recipient);
                    }
                }
            }
            else {
                log.warn("MSN IM not sent! No recipients found!");
            }
        }
        catch (Exception e) {
            throw new AnthillException("Error sending MSN IM: " + e.getMessage(), e);
        }
    }

    /**
     * Waits at most 20 x 1000 ms = 20 seconds for the connected flag. An interrupt is swallowed
     * and still counts as one second. setConnected is not synchronized, so it can change the flag
     * while the caller holds the lock.
     */
    private void waitForConnected() {
        int waitCount = 20;
        while ((!isConnected()) && (waitCount > 0)) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // Do nothing
            }
            waitCount--;
        }
    }
    
    /**
     * sends an MSN message.
     * @param user
     * @param message
     * @throws AnthillException
     */
    public synchronized void sendMessage(String user, String message)
        throws AnthillException {
        // Check the input
        Email email = Email.parseStr(user);
        // Rejects the recipient before the sending flag is set, so the flag is not touched for bad
        // input.
        if (email == null) {
            throw new IllegalArgumentException("Valid email required, got '" + user + "' instead...");
        }
        
        setSendingMessage(true);
        try {
	        int retry = 3;
	        boolean failed = true;
            if (getMessenger() == null) {
                MsnSettings currentSettings = getMsnSettings();
                if ((currentSettings == null) || !currentSettings.getUsed()) {
                    throw new AnthillException("MSN IM is not configured or not enabled", (Throwable) null);
                }
                startSession();
            }
            
            waitForConnected();
	        
	        // At most three passes. Each pass without a messenger and connection starts a fresh
	        // login and uses one attempt, then waits up to 20 seconds for the connected flag.
	        while (retry > 0 && failed) {
                if ((getMessenger() != null) && isConnected()) {
	                getMessenger().sendText(email, message);
		        	failed = false;
	               	break;
	            }
	        	resetSession();
                --retry;
                waitForConnected();
	        }
	        
	        if (failed) {
                // IllegalStateException is raised only when there is neither a messenger nor a
                // connection. Any other failure is an AnthillException carrying the last recorded
                // error.
                if ((getMessenger() == null) && !isConnected()) {
	        		throw new IllegalStateException("Cannot connect the MSN messanger");
	        	}
	        	throw new AnthillException(
	        			"Unable to connect to server/send message: " + getLastConnectionError());
	        }
        }
        finally {
        	setSendingMessage(false);
        }
    }

    /**
     * @return the messenger
     */
    private synchronized MsnMessenger getMessenger() {
        return messenger;
    }

    /**
     * @param messenger the messenger to set
     */
    private synchronized void setMessenger(MsnMessenger messenger) {
        this.messenger = messenger;
    }

    /**
     * Starts the MSN session
     */
    public synchronized void startSession() {
        // Requires non-null settings. The listener is attached before login() so it sees events
        // from the login, and the messenger is stored only after login() returns.
        MsnMessenger msnMessenger = 
        	MsnMessengerFactory.createMsnMessenger(
        			getMsnSettings().getEmail(), 
        			getMsnSettings().getPassword());
        
        msnMessenger.addMessengerListener(new MsnAnthillMessageListener(this));
        msnMessenger.setLogIncoming(false);
        msnMessenger.setLogOutgoing(false);
        
        msnMessenger.login();
        
        setMessenger(msnMessenger);
    }
    
    /**
     * Resets the MSN Session by ending a current session and 
     * creating a new one.
     */
    public synchronized void resetSession() {
        // The old messenger is logged out before a new one replaces it.
        endSession();
        startSession();
    }

    /**
     * Terminates the current MSN session
     */
    public synchronized void endSession() {
        // Safe to call when there is no session; it then does nothing.
        if (getMessenger() != null) {
            getMessenger().logout();
            setMessenger(null);
        }
    }

    /**
     * @return the disconnectThread
     */
    synchronized MsnDisconnectThread getDisconnectThread() {
        return this.disconnectThread;
    }

    /**
     * @param disconnectThread the disconnectThread to set
     */
    synchronized void setDisconnectThread(MsnDisconnectThread disconnectThread) {
        this.disconnectThread = disconnectThread;
    }
}
