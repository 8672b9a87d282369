/*
 * Persistent dependent that pairs a notification medium enum with a message template.
 * NotificationSchemeWhoWhenStep reads both values from each entry to build one send command.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.template.Template;

public class NotificationSchemeWhoWhenMedium extends AbstractPersistentDependent {
    private static final long serialVersionUID = -6262477115708003357L;

    // *********************************************** FIELDS **********************************************

    protected NotificationMediumEnum mediumEnum = null;

    /**
     * The field is transient, so Java serialization drops it, and getTemplate rebuilds it lazily
     * from templateHandle.
     */
    private transient Template template = null;
    
    /**
     * Reference TO field: template
     */
    protected Handle templateHandle = null;

    /**
     * Constructor
     */
    public NotificationSchemeWhoWhenMedium() {
        super();
    }

    // ******************************************* FIELD ACCESSOR METHODS **********************************************
    /**
     * Getters for mediumEnum
     */
    public NotificationMediumEnum getMediumEnum() {
        return this.mediumEnum;
    }

    /**
     * Setters for mediumEnum
     */
    public void setMediumEnum(NotificationMediumEnum mediumEnum) {
        // The object is marked dirty on every call, even when the medium is unchanged.
        setDirty();
        this.mediumEnum = mediumEnum;
    }

    /**
     * Getters for template
     */
    public Template getTemplate() {
        if (template == null && templateHandle != null) {
            template = (Template) templateHandle.dereference();
        }

        return template;
    }

    /**
     * Setters for template
     */
    public void setTemplate(Template template) {
        setDirty();
        this.template = template;
        // The Handle is stored alongside the object so the reference survives once the transient
        // field is gone.
        this.templateHandle = new Handle(template);
    }
}
