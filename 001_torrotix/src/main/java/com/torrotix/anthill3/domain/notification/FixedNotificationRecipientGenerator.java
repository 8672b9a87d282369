package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.commons.util.ObjectUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class defines a fixed set of notification recipients. The addresses may be
 * specified as constants, but also as property lookups. The order of the recipient list
 * is preserved.
 */
public class FixedNotificationRecipientGenerator 
        extends NotificationRecipientGenerator {

    private static final long serialVersionUID = 1L;
    
    /* Properties */
    List<FixedNotificationRecipient> recipientList = new LinkedList<FixedNotificationRecipient>();
    
    /**
     * Default constructor
     */
    public FixedNotificationRecipientGenerator() {
        // The public constructor always creates a new entity.
        super(true);
    }
    
    /**
     * Constructor used by the factory
     * @param newEntity
     */
    /* package private */ FixedNotificationRecipientGenerator(boolean newEntity) {
        // Used when restoring a stored generator, which passes false.
        super(newEntity);
    }

    /**
     * Gives the set of recipients that are fixed for this generator
     * @return the array of recipients
     */
    public FixedNotificationRecipient[] getRecipients() {
        // Returns a new array, so changing it does not alter the list. The recipient objects
        // themselves are shared.
        return this.recipientList.toArray(new FixedNotificationRecipient[recipientList.size()]);
    }

    /**
     * adds a recipient to the list
     * @param recipient the new recipient
     */
    public void addRecipient(FixedNotificationRecipient recipient) {
        // FixedNotificationRecipient does not override equals, so only the same object counts as a
        // duplicate. Two recipients with identical addresses are both kept. A duplicate does not
        // mark the entity dirty.
        if (!recipientList.contains(recipient)) {
            this.setDirty();
            this.recipientList.add(recipient);
        }
    }
    
    /**
     * adds all recipients in the array to the list
     * @param recipients the array of recipients to add
     */
    public void addAllRecipients(FixedNotificationRecipient[] recipients) {
        for (int i = 0; i < recipients.length; i++) {
            addRecipient(recipients[i]);
        }
    }
    
    /**
     * Remove the specified recipient from the list
     * @param recipient the recipient to remove
     */
    public void removeRecipient(FixedNotificationRecipient recipient) {
        if (recipientList.remove(recipient)) {
            this.setDirty();
        }
    }

    /**
     * Removes the recipient at the specified index
     * @param index position of the given recipient
     */
    public void removeRecipient(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        if (recipientList.remove(index) != null) {
            this.setDirty();
        }
    }
    
    /**
     * Remove all recipients at once
     */
    public void removeAllRecipients() {
        if (this.recipientList.size() > 0) {
            this.setDirty();
            this.recipientList.clear();
        }
    }
    
    /**
     * Returns the list of all recipients specified in this generator
     * 
     * @param contextProperties
     */
    @Override
    public NotificationRecipient[] determineRecipientArrayFor(
            Map<String, Object> contextProperties) {

        // contextProperties is not used. Values are resolved through ParameterResolver instead.
        return resolveRecipientList();
    }

    /**
     * Resolve each recipient against the current context
     */
    private NotificationRecipient[] resolveRecipientList() {
        // Recipients keep the order of the stored list.
        List<NotificationRecipient> newRecipientList = new LinkedList<NotificationRecipient>();
        
        for (FixedNotificationRecipient recipient : recipientList) {
            String recEmail = recipient.getEmailAddress();
            String recYahoo = recipient.getYahooId();
            String recXmpp = recipient.getXmppId();
            String recMsn = recipient.getMsnId();
            
            String[] resolvedEmail = resolveContactInfo(recEmail);
            String[] resolvedYahoo = resolveContactInfo(recYahoo);
            String[] resolvedXmpp = resolveContactInfo(recXmpp);
            String[] resolvedMsn = resolveContactInfo(recMsn);
            
            // When no field expands to more than one value, a single recipient carrying the
            // resolved values is added. Where resolving changed no value, that is the stored
            // recipient itself, which the notification context knows again when a later who/when
            // of the same run names it.
            if (resolvedEmail.length <= 1
                    && resolvedYahoo.length <= 1
                    && resolvedXmpp.length <= 1
                    && resolvedMsn.length <= 1){
                FixedNotificationRecipient resolved = new FixedNotificationRecipient(
                        resolvedEmail.length == 1 ? resolvedEmail[0] : null,
                        resolvedYahoo.length == 1 ? resolvedYahoo[0] : null,
                        resolvedXmpp.length == 1 ? resolvedXmpp[0] : null,
                        resolvedMsn.length == 1 ? resolvedMsn[0] : null);
                newRecipientList.add(ObjectUtil.isEqual(recEmail, resolved.getEmailAddress())
                        && ObjectUtil.isEqual(recYahoo, resolved.getYahooId())
                        && ObjectUtil.isEqual(recXmpp, resolved.getXmppId())
                        && ObjectUtil.isEqual(recMsn, resolved.getMsnId()) ? recipient : resolved);
            } else { 
                // we have to add separate ones for each resolved value
                for (String email : resolvedEmail) {
                    // Every resolved value becomes a separate single-medium recipient. For
                    // example, email resolving to "a@x,b@x" plus Yahoo "y" yields three
                    // recipients: two email-only and one Yahoo-only.
                    newRecipientList.add(new FixedNotificationRecipient(email, null, null, null));
                }
                for (String yahoo : resolvedYahoo) {
                    newRecipientList.add(new FixedNotificationRecipient(null, yahoo, null, null));
                }
                for (String xmpp : resolvedXmpp) {
                    newRecipientList.add(new FixedNotificationRecipient(null, null, xmpp, null));
                }
                for (String msn : resolvedMsn) {
                    newRecipientList.add(new FixedNotificationRecipient(null, null, null, msn));
                }
            }
        }
        
        return newRecipientList.toArray(new NotificationRecipient[recipientList.size()]);
    }
    
    /**
     * Utility method to resolve a contact value and split it on commas.
     * @return an array of contact Strings
     */
    private String[] resolveContactInfo(String contact) {
        // A null field gives an empty array, so an absent medium adds no recipients.
        String[] resolvedContact = new String[0];
        if (contact != null) {
            // split keeps the spaces around each comma, so "a, b" gives "a" and " b". Trailing
            // empty pieces are dropped.
            resolvedContact = ParameterResolver.resolve(contact).split(",");
        } 
        return resolvedContact;
    }
}
