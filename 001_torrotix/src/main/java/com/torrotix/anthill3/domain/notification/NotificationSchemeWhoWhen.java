package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

/**
 * One entry of a notification scheme. It names the generators for the to, cc and bcc recipients,
 * the selector that decides when it applies, and the medium-template pairs that deliver it.
 */
public class NotificationSchemeWhoWhen extends AbstractPersistentDependent {
    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * Reference TO field: recipientGenerator
     */
    private NotificationRecipientGenerator who = null;
    /**
     * Each reference is kept both as a loaded object and as a handle. The handle is the persistent
     * part, and the object is a cache filled from it on demand.
     */
    private Handle whoHandle = null;
    
    private NotificationRecipientGenerator whoCc = null;
    private Handle whoCcHandle = null;
    
    private NotificationRecipientGenerator whoBcc = null;
    private Handle whoBccHandle = null;
    
    private WorkflowCaseSelector when = null;
    private Handle whenHandle = null;    

    /**
     * ObjectList field: mediumTemplateList
     */
    protected PersistentList mediumTemplateList = new PersistentArrayList();

    // *********************************************** CONSTRUCTORS **********************************************

    /**
     * Constructor
     */
    public NotificationSchemeWhoWhen() {
        super();
    }

    // ******************************************* FIELD ACCESSOR METHODS ********************************************
    /**
     * Getters for recipientGenerator
     */
    public NotificationRecipientGenerator getWhoGenerator() {
        // The handle is dereferenced on first use and the result is cached. With neither the
        // object nor the handle set, this returns null.
        if (who == null && whoHandle != null) {
            who = (NotificationRecipientGenerator) whoHandle.dereference();
        }

        return who;
    }

    /**
     * Setters for recipientGenerator
     */
    public void setWhoGenerator(NotificationRecipientGenerator who) {
        setDirty();
        this.who = who;
        // The handle is rebuilt from the object, and a null generator clears both.
        this.whoHandle = (who != null) ? new Handle(who) : null;
    }

    /**
     * Setters for recipientGenerator
     * 
     * @param whoHandle
     *            The handle to set.
     */
    public void setWhoGenerator(Handle whoHandle) {
        // A null handle is allowed and clears the reference.
        if (whoHandle != null) {
            // Handles to any type that is not a recipient generator are rejected, so the cast in
            // getWhoGenerator cannot fail.
            if (!NotificationRecipientGenerator.class.isAssignableFrom(whoHandle.getTargetClass())) {
                throw new IllegalArgumentException("Handle was not assignable to NotificationRecipientGenerator!");
            }
        }
        
        setDirty();
        // The cached object is dropped so the next get dereferences the new handle.
        this.who = null;
        this.whoHandle = whoHandle;
    }
    
    /**
     * Getters for cc recipientGenerator
     */
    public NotificationRecipientGenerator getWhoCcGenerator() {
        // This uses the same lazy load and caching as getWhoGenerator.
        if (whoCc == null && whoCcHandle != null) {
            whoCc = (NotificationRecipientGenerator) whoCcHandle.dereference();
        }

        return whoCc;
    }

    /**
     * Setters for cc recipientGenerator
     */
    public void setWhoCcGenerator(NotificationRecipientGenerator whoCc) {
        setDirty();
        this.whoCc = whoCc;
        this.whoCcHandle = (whoCc != null) ? new Handle(whoCc) : null;
    }

    /**
     * Setters for cc recipientGenerator
     * 
     * @param whoCcHandle
     *            The handle to set.
     */
    public void setWhoCcGenerator(Handle whoCcHandle) {
        // The same rules as setWhoGenerator(Handle) apply: null clears the reference, and other
        // target types are rejected.
        if (whoCcHandle != null) {
            if (!NotificationRecipientGenerator.class.isAssignableFrom(whoCcHandle.getTargetClass())) {
                throw new IllegalArgumentException("Handle was not assignable to NotificationRecipientGenerator!");
            }
        }
        
        setDirty();
        // The cached object is dropped so the new handle is used on the next get.
        this.whoCc = null;
        this.whoCcHandle = whoCcHandle;
    }

    /**
     * Getters for bcc recipientGenerator
     */
    public NotificationRecipientGenerator getWhoBccGenerator() {
        if (whoBcc == null && whoBccHandle != null) {
            whoBcc = (NotificationRecipientGenerator) whoBccHandle.dereference();
        }

        return whoBcc;
    }

    /**
     * Setters for bcc recipientGenerator
     */
    public void setWhoBccGenerator(NotificationRecipientGenerator whoBcc) {
        setDirty();
        this.whoBcc = whoBcc;
        this.whoBccHandle = (whoBcc != null) ? new Handle(whoBcc) : null;
    }

    /**
     * Setters for bcc recipientGenerator
     * 
     * @param whoBccHandle
     *            The handle to set.
     */
    public void setWhoBccGenerator(Handle whoBccHandle) {
        // The same rules as the other recipient handle setters apply.
        if (whoBccHandle != null) {
            if (!NotificationRecipientGenerator.class.isAssignableFrom(whoBccHandle.getTargetClass())) {
                throw new IllegalArgumentException("Handle was not assignable to NotificationRecipientGenerator!");
            }
        }
        
        setDirty();
        this.whoBcc = null;
        this.whoBccHandle = whoBccHandle;
    }

    /**
     * Getters for workflowCaseSelector
     */
    public WorkflowCaseSelector getWhenSelector() {
        if (when == null && whenHandle != null) {
            when = (WorkflowCaseSelector) whenHandle.dereference();
        }

        return when;
    }
    /**
     * Setters for workflowCaseSelector
     */
    public void setWhenSelector(WorkflowCaseSelector when) {
        setDirty();
        this.when = when;
        this.whenHandle = new Handle(when);
    }

    /**
     * Setters for workflowCaseSelector
     * 
     * @param whenHandle
     *            The handle to set.
     */
    public void setWhenSelector(Handle whenHandle) {
        // whenHandle must not be null. Unlike the recipient setters, there is no null branch here.
        if (!WorkflowCaseSelector.class.isAssignableFrom(whenHandle.getTargetClass())) {
            throw new IllegalArgumentException("Handle was not to a WorkflowCaseSelector");
        }
        
        setDirty();
        // The cached selector is cleared so getWhenSelector dereferences the new handle.
        when = null;
        this.whenHandle = whenHandle;
    }

    /**
     * Getter for mediumTemplateList array
     * 
     * @return array of installed mediumTemplateList objects.
     */
    public NotificationSchemeWhoWhenMedium[] getMediumTemplateArray() {
        NotificationSchemeWhoWhenMedium[] result = null;
        result = new NotificationSchemeWhoWhenMedium[mediumTemplateList.size()];
        mediumTemplateList.toArray(result);

        return result;
    }

    /**
     * Contains method
     * 
     * @param mediumTemplate
     *            - mediumTemplate to check if contained.
     * @return TRUE = contains the mediumTemplate.
     */
    public boolean containsMediumTemplate(NotificationSchemeWhoWhenMedium mediumTemplate) {
        return mediumTemplateList.contains(mediumTemplate);
    }

    /**
     * Accessor method for mediumTemplateList
     * 
     * @param seq
     *            The index in the list of the object to get.
     * @return The mediumTemplate object, or null if the index is out of range.
     */
    public NotificationSchemeWhoWhenMedium getMediumTemplate(int seq) {
        NotificationSchemeWhoWhenMedium result = null;
        // Out-of-range indexes return null instead of throwing.
        if (0 <= seq && seq < mediumTemplateList.size()) {
            result = (NotificationSchemeWhoWhenMedium) mediumTemplateList.get(seq);
        }

        return result;
    }

    /**
     * Adder method for mediumTemplate
     * 
     * @param mediumTemplate
     *            The mediumTemplate to add.
     */
    public void addMediumTemplate(NotificationSchemeWhoWhenMedium mediumTemplate) {
        // Duplicates are ignored and leave the entry clean. A new medium-template gets this entry
        // as its owner.
        if (!mediumTemplateList.contains(mediumTemplate)) {
            setDirty();
            mediumTemplateList.add(mediumTemplate);
            mediumTemplate.setOwner(this);
        }
    }

    /**
     * Remover method for mediumTemplateList
     * 
     * @param mediumTemplate
     *            The mediumTemplate to remove.
     */
    public void removeMediumTemplate(NotificationSchemeWhoWhenMedium mediumTemplate) {
        if (mediumTemplateList.remove(mediumTemplate)) {
            setDirty();
        }
    }
    
    /**
     * Remover method for mediumTemplateList
     * 
     * @param seq
     *            The index in the list of the mediumTemplate to remove.
     */
    public void removeMediumTemplate(int seq) {
        // The bounds check makes an out-of-range index a no-op. Only a real removal marks the
        // entry dirty.
        if (0 <= seq && seq < mediumTemplateList.size() && mediumTemplateList.remove(seq) != null) {
            setDirty();
        }
    }

    /**
     * Deprecated alias that forwards to removeMediumTemplate(int).
     */
    @Deprecated
    public void removeMediumTempalte (int seq) {
        removeMediumTemplate (seq);
    }
}
