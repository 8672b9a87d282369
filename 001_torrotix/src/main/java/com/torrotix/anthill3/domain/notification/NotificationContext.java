package com.torrotix.anthill3.domain.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * NotificationContext is a thread reference to store information
 * about notification events before the notification jobs are
 * submitted for the event.
 */
public class NotificationContext {
    
    /**
     * Thread reference to the current context
     */
    private static HashMap contextMap = new HashMap();
    
    /**
     * Returns the current context
     * @return The current context, or a new context if none exists.
     */
    public static synchronized NotificationContext getContext() {
        // Contexts are keyed by Thread. An entry stays, with all its recorded recipients, until
        // removeContext is called on the same thread.
        Thread t = Thread.currentThread();
        NotificationContext context = (NotificationContext) contextMap.get(t);
        if (context == null) {
            context = new NotificationContext();
            contextMap.put(t, context);
        }
        return context;
    }
    
    /**
     * Removes the current context
     */
    public static synchronized void removeContext() {
        // Only the calling thread's context is dropped.
        Thread t = Thread.currentThread();
        contextMap.remove(t);
    }
    
    /*
     * Holds the list of notification recipients that have been notified by this
     * pass through the notification thread context.
     */
    private HashSet notifiedRecipients = new HashSet();

    /**
     * Hidden constructor
     */
    private NotificationContext() {
    }
    
    /**
     * Record a set of notification recipients in an internal list, preventing from
     * getting notified with subsequent calls.
     * 
     * @param recipients the list of recipients that have been notified.
     */
    public void addNotifiedRecipients(NotificationRecipient[] recipients) {
        // A null array is ignored. Repeated recipients are stored once.
        if (recipients != null) {
            Collections.addAll(this.notifiedRecipients, recipients);
        }
    }
    
    /**
     * Filter out any recipients that have already been notified.
     * 
     * @param recipients the full list of potential recipients.
     * @return The notification recipient array with any already notified users filtered
     * out.
     */
    public NotificationRecipient[] filterRecipients(NotificationRecipient[] recipients) {
        List userList = new ArrayList();
        if (recipients != null) {
            for (int i = 0; i < recipients.length; i++) {
                // Matching uses the recipients' equals and hashCode. A null input gives an empty
                // array.
                if (!this.notifiedRecipients.contains(recipients[i])) {
                    userList.add(recipients[i]);
                }
            }
        }
        return (NotificationRecipient[]) userList.toArray(new NotificationRecipient[userList.size()]);
    }
    
    /**
     * Returns a list of recipients that have been notified since the creation of the context.
     * 
     * @return list of recipients that will have been notified when this context is removed
     */
    public NotificationRecipient[] getNotifiedRecipients() {
        // Backed by a HashSet, so the order is unspecified.
        return (NotificationRecipient[]) this.notifiedRecipients.toArray(
                new NotificationRecipient[this.notifiedRecipients.size()]);
    }
}
