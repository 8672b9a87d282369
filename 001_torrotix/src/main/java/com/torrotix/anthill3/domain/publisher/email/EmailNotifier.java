package com.torrotix.anthill3.domain.publisher.email;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.template.Template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Publisher that keeps e-mail addresses in separate TO, CC and BCC sets, plus a template
 * reference. Sets ignore duplicates within one recipient type, but the same address may sit in
 * several types.
 */
public class EmailNotifier extends Publisher {

    private static final Logger log = Logger.getLogger(EmailNotifier.class.getName());

    private static final long serialVersionUID = -791018177382181568L;


    /**
     * HashSets give no ordering, so arrays, strings and exports list addresses in an unspecified
     * order.
     */
    private Set toEmailSet = new HashSet();

    private Set ccEmailSet = new HashSet();

    private Set bccEmailSet = new HashSet();

    /**
     * The handle is the persisted reference; the transient template is only a cache filled from
     * it.
     */
    protected Handle templateHandle = null;
    private transient Template template = null;

    
    /**
     * Constructor 
     */
    public EmailNotifier() {
        super();
    }

    /**
     * Adds an email address to this email notifier object
     *	The default recipient will be in the TO status
     */
    public void addEmail(String email) {
        addEmail(email, Message.RecipientType.TO);
    }
    
    /**
     * Adds an email address to this email notifier object
     * 
     * @param email Email to add
     * @param type javax.mail.Message.RecipientType
     */
    public void addEmail(String email, Message.RecipientType type) {
        // Null addresses are ignored. A null type counts as TO, and an unknown type is logged and
        // changes nothing.
        if (email != null) {
            boolean changed = false;
            if (type == null || Message.RecipientType.TO.equals(type)) {
                changed = toEmailSet.add(email);
            }
            else if (Message.RecipientType.CC.equals(type)) {
                changed = ccEmailSet.add(email);
            }
            else if (Message.RecipientType.BCC.equals(type)) {
                changed = bccEmailSet.add(email);
            }
            else {
                log.warn("Unable to add email '" + email + "' because of unknown recipient type '"
                         + type.toString() + "'.");
            }
            
            // Dirty only if the set actually changed, so adding an existing address leaves the
            // state clean.
            if (changed) {
                setDirty();
            }
        }
    }

    /**
     * Deletes an email address from this email notifier object
     *  The default recipient will be deleted from the TO status
     */
    public void deleteEmail(String email) {
        deleteEmail(email, Message.RecipientType.TO);
    }
    
    /**
     * Deletes an email address from this email notifier object
     * 
     * @param email Email to remove
     */
    public void deleteEmailFromAllRecipientTypes(String email) {
        // Removes the address from each set; dirty marking comes from each single removal.
        deleteEmail(email, Message.RecipientType.TO);
        deleteEmail(email, Message.RecipientType.CC);
        deleteEmail(email, Message.RecipientType.BCC);
    }
    
    /**
     * Deletes an email address from this email notifier object
     * 
     * @param email Email to remove
     * @param type javax.mail.Message.RecipientType
     */
    public void deleteEmail(String email, Message.RecipientType type) {
        if (email != null) {
            boolean changed = false;
            if (type == null || Message.RecipientType.TO.equals(type)) {
                changed = toEmailSet.remove(email);
            }
            else if (Message.RecipientType.CC.equals(type)) {
                changed = ccEmailSet.remove(email);
            }
            else if (Message.RecipientType.BCC.equals(type)) {
                changed = bccEmailSet.remove(email);
            }
            else {
                log.warn("Unable to remove email '" + email + "' because of unknown recipient type '"
                         + type.toString() + "'.");
            }
            
            if (changed) {
                setDirty();
            }
        }
    }

    /**
     * Deletes all the email addresses in every Recipient type
     */
    public void deleteAllEmailAddresses() {
        
        // Dirty only if at least one set held addresses.
        boolean changed = false;
        if (!toEmailSet.isEmpty()) {
            changed = true;
            toEmailSet.clear();
        }
        if (!ccEmailSet.isEmpty()) {
            changed = true;
            ccEmailSet.clear();
        }
        if (!bccEmailSet.isEmpty()) {
            changed = true;
            bccEmailSet.clear();
        }
        
        if (changed) {
            setDirty();
        }
    }
    
    /**
     * Returns the set of email addresses that will be added to the TO field in
     * the Email.
     * 
     * @return String[] - email address strings
     */
    public String[] getEmailArray() {
        return getEmailArray(Message.RecipientType.TO);
    }
    
    /**
     * Returns the set of email addresses that will be added to the 
     * given Recipient Type field in the Email.
     * 
     * @return String[] - email address strings
     */
    public String[] getEmailArray(Message.RecipientType type) {
        // An unknown type yields an empty array, never null.
        String[] result = null;
        if (type == null || Message.RecipientType.TO.equals(type)) {
            result = new String[toEmailSet.size()];
            toEmailSet.toArray(result);
        }
        else if (Message.RecipientType.CC.equals(type)) {
            result = new String[ccEmailSet.size()];
            ccEmailSet.toArray(result);
        }
        else if (Message.RecipientType.BCC.equals(type)) {
            result = new String[bccEmailSet.size()];
            bccEmailSet.toArray(result);
        }
        else {
            result = new String[0]; 
        }
        return result;
    }

    
    /**
     * Returns the email addresses in the "To" field as a single string.
     * 
     * @return String - concatenated email addresses strings
     */
    public String getEmailAddrStr() {
        return getEmailAddrStr(Message.RecipientType.TO);
    }
    
    /**
     * Returns the email addresses in the given Recipient Type as a single string.
     * 
     * @return String - concatenated email addresses strings
     */
    public String getEmailAddrStr(Message.RecipientType type) {
        // An unknown type leaves the iterator null and yields "".
        Iterator it = null;
        if (type == null || Message.RecipientType.TO.equals(type)) {
            it = toEmailSet.iterator();
        }
        else if (Message.RecipientType.CC.equals(type)) {
            it = ccEmailSet.iterator();
        }
        else if (Message.RecipientType.BCC.equals(type)) {
            it = bccEmailSet.iterator();
        }
        
        StringBuilder result = new StringBuilder("");
        if (it != null) {
            while (it.hasNext()) {
                String email = (String) it.next();
                result.append(email);
                // Every address, the last included, ends with a newline: {"a@x", "b@y"} gives
                // "a@x\nb@y\n".
                result.append("\n");
            }
        }
        return result.toString();
    }
    
    /**
     * Returns the email address set of this notifier as an array 
     * 	of InternetAddress objects.
     * The recipients will all be of the TO status
     * 
     * @return InternetAddress[] - array of addresses
     */        
    public InternetAddress[] getEmailAddressArray() {
        return getEmailAddressArray(Message.RecipientType.TO);
    }
    
    /**
     * Returns the email address set of this notifier as an array 
     * 	of InternetAddress objects.
     * The recipients will all be of the given recipient status
     * 
     * @return InternetAddress[] - array of addresses
     */        
    public InternetAddress[] getEmailAddressArray(Message.RecipientType type) {
        List addressList = new ArrayList();
        
        // Get all the email addresses
        String[] emailArray = getEmailArray(type);
        
        // Addresses that fail to parse are dropped and only logged at debug level, so the result
        // can be shorter than getEmailArray.
        for (int i = 0; i < emailArray.length; i++) {
            try {
                addressList.add(new InternetAddress(emailArray[i]));
            }
            catch (AddressException ae) {
                if (log.isDebugEnabled()) {
                    log.debug("Error parsing e-mail address: " + ae.getMessage());
                }
            }
        }
        
        InternetAddress[] result = new InternetAddress[addressList.size()];
        addressList.toArray(result);
        return result;
    }
    

    /**
     * Returns the state of this notifier, including its email addresses, as a string.
     * 
     * @return String - the object state as a string
     */
    @Override
    public String toString() {
        // Output shape: EmailNotifier [name: n, description: d, emails: {\nTo: [a;b]\nCc: []\nBcc:
        // []\n}].
        StringBuilder s = new StringBuilder("EmailNotifier [");
        s.append("name: ").append(String.valueOf(getName()));
        s.append(", description: ").append(String.valueOf(getDescription()));
        s.append(", emails: {\n");
      
        s.append("To: [");
        int i = 0;
        Iterator it = toEmailSet.iterator();
        while (it.hasNext()) {
            if (i > 0) {
                s.append(";");
            }
            s.append(it.next().toString());
            i += 1;
        }
        s.append("]\n");
        
        s.append("Cc: [");
        i = 0;
        it = ccEmailSet.iterator();
        while (it.hasNext()) {
            if (i > 0){
                s.append(";");
            }
            s.append(it.next().toString());
            i += 1;
        }
       s.append("]\n");
       
       // build string for bcc contacts
       s.append("Bcc: [");
       i = 0;
       it = bccEmailSet.iterator();
       while (it.hasNext()) {
           if (i > 0){
               s.append(";");
           }
           s.append(it.next().toString());
           i += 1;
       }
      s.append("]\n");
      
      // finish up
        s.append("}]");
        return s.toString();
    }

    public Template getTemplate() {
        // Dereferences the handle once and caches the result. Later calls reuse it until a setter
        // replaces the handle.
        if (this.template == null && this.templateHandle != null) {
            template = (Template) this.templateHandle.dereference();
        }

        return this.template;
    }

    public void setTemplate(Template template) {
        // Compared by identity, so an equal but distinct template still marks the publisher dirty.
        if (this.template != template) {
            setDirty();
            this.template = template;
            if (template != null) {
                this.templateHandle = new Handle(template);
            }
            else {
                this.templateHandle = null;
            }
        }
    }

    public void setTemplate(Handle templateHandle) {
        // Clears the cached template so the next getTemplate dereferences the new handle.
        if (this.templateHandle != templateHandle) {
            setDirty();
            this.templateHandle = templateHandle;
            this.template = null;
        }
    }

    @Override
    public Publisher duplicate() {
        EmailNotifier result = new EmailNotifier();
        result.setName(getName());
        result.setDescription(getDescription());
        // Addresses are copied into the new object's own sets, so later edits do not affect the
        // original.
        result.toEmailSet.addAll(toEmailSet);
        result.ccEmailSet.addAll(ccEmailSet);
        result.bccEmailSet.addAll(bccEmailSet);
        // The handle is shared and the template is left unloaded; the copy dereferences it on
        // first use.
        result.templateHandle = templateHandle;
        return result;
    }
}
