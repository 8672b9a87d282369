/*
 * Carries one trust-certificate reply from the JMS delivery thread to the thread that sent the
 * request. onMessage records the outcome and wakes the waiter through this object's monitor.
 * waitForResponse blocks on the same monitor until that happens or the time runs out, then
 * rethrows any recorded failure. Only a TextMessage whose text is SUCCESS counts as success.
 */
package com.torrotix.anthill3.cert.management.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

class TrustCertMessageListener implements MessageListener {
    private static final Logger log = Logger.getLogger(TrustCertMessageListener.class);
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    volatile boolean isComplete = false;
    /**
     * Set on the delivery thread when the reply reports a failure, then read and thrown by
     * waitForResponse.
     */
    volatile JMSException exception;
    
    //----------------------------------------------------------------------------------------------
    synchronized void waitForResponse(long maxTime) throws JMSException {
        if (!isComplete) {
            // Example: maxTime 10000 at time T gives a deadline of T+10000; if wait returns early
            // at T+4000, remaining becomes 6000 and the loop waits again. A maxTime of 0 skips the
            // recompute and waits until a reply arrives.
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
                // An interrupt ends the wait and Thread.interrupted() clears the interrupt status;
                // the checks below then report a timeout unless the reply had already come.
                Thread.interrupted();
            }
        }
        // Checked before completion because a failed reply also marks the listener complete.
        if (exception != null) {
            throw exception;
        }
        if (!isComplete) {
            throw new JMSException("Response not received in the time allowed: " + maxTime
                + " ms");
        }
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public synchronized void onMessage(Message message) {
        try {
            if (message instanceof TextMessage) {
                onTextMessage((TextMessage) message);
            }
            else {
                // Other message types are only logged and do not complete the wait, so the caller
                // ends with the timeout exception.
                log.warn("Received a unexpected message type: "
                    + message.getClass().getName());
            }
        }
        catch (JMSException e) {
            exception = e;
        }
    }
    
    //----------------------------------------------------------------------------------------------
    private void onTextMessage(TextMessage message) throws JMSException {
        // If getText throws, the finally below is not reached, so the waiter is not woken and only
        // sees the stored failure once its time runs out.
        String text = message.getText();
        try {
            if ("SUCCESS".equals(text)) {
                return;
            }
            if ((text != null) && text.startsWith("ERROR")) {
                throw new JMSException("Error trusting cert: " + text);
            }
            throw new JMSException("Unrecognized response: " + text);
        }
        finally {
            // In finally so every reply text, including the failing ones, wakes the waiter; since
            // onMessage still holds the monitor, the failure is stored before the waiter can
            // resume.
            isComplete = true;
            this.notifyAll();
        }
    }
}
