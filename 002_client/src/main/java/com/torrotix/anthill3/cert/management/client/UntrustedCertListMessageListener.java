/*
 * Carries one reply to an untrusted-certificate list request from the JMS delivery thread to the
 * requesting thread. onMessage takes the object body of an ObjectMessage, stores it as the result
 * and wakes waitForResponse through this object's monitor. waitForResponse blocks on that monitor
 * with a deadline, then throws a recorded failure or a timeout, or returns the stored array. A
 * null body is accepted and gives a null result.
 */
package com.torrotix.anthill3.cert.management.client;

import com.torrotix.commons.util.ssl.StoredX509Cert;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;

class UntrustedCertListMessageListener implements MessageListener {
    private static final Logger log = Logger.getLogger(UntrustedCertListMessageListener.class);
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    volatile boolean isComplete = false;
    /**
     * The reply body, which stays null when the reply had a null body.
     */
    volatile StoredX509Cert[] storedCertArray;
    volatile JMSException exception;
    
    //----------------------------------------------------------------------------------------------
    synchronized StoredX509Cert[] waitForResponse(long maxTime) throws JMSException {
        if (!isComplete) {
            // With maxTime 10000, an early wakeup at 3000 ms leaves remaining at 7000 for the next
            // wait; a maxTime of 0 means waiting with no limit.
            long deadline = System.currentTimeMillis() + maxTime;
            long remaining = maxTime;
            try {
                while (!isComplete) {
                    this.wait(remaining);
                    if (maxTime > 0) {
                        remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait after clearing the interrupt status, and the checks
                // below then decide the result.
                Thread.interrupted();
            }
        }
        // Tested first because a reply with a wrong body type still sets isComplete.
        if (exception != null) {
            throw exception;
        }
        if (!isComplete) {
            throw new JMSException("Response not received in the time allowed: " + maxTime
                + " ms");
        }
        // A null reply body comes back as null, not as an empty array.
        return storedCertArray;
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public synchronized void onMessage(Message message) {
        try {
            if (message instanceof ObjectMessage) {
                onObjectMessage((ObjectMessage) message);
            }
            else {
                // Non-object messages leave isComplete false, so the waiter ends with the timeout
                // exception.
                log.warn("Received a unexpected message type: "
                    + message.getClass().getName());
            }
        }
        catch (JMSException e) {
            // Covers getObject failures and wrong body types; it is stored while the monitor is
            // held, so the woken waiter sees it.
            exception = e;
        }
    }
    
    //----------------------------------------------------------------------------------------------
    private void onObjectMessage(ObjectMessage message) throws JMSException {
        // If getObject throws, the finally below is not reached, so the waiter is not woken and
        // only sees the stored failure once its time runs out.
        Object object = message.getObject();
        try {
            if (object == null) {
                this.storedCertArray = null;
            }
            else if (object instanceof StoredX509Cert[]) {
                this.storedCertArray = (StoredX509Cert[]) object;
            }
            else {
                throw new JMSException("Unrecognized response type: "
                    + object.getClass().getName());
            }
        }
        finally {
            // In finally so the waiter is woken on every path inside the try, including a wrong
            // body type.
            isComplete = true;
            this.notifyAll();
        }
    }
}
