/*
 * Reloads the Jabber settings into the server-side XMPP service when a DistributedEvent arrives
 * whose distributedEventType equals "XMPPSettingsStored". handleEvent opens a unit of work for the
 * system user, restores the settings through JabberSettingsFactory, passes them to setXmppSettings
 * and then closes the unit of work. Errors are logged with the event's properties instead of
 * thrown, so if restore fails, setXmppSettings is never called.
 */
package com.torrotix.anthill3.services.im.xmpp;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.im.jabber.JabberSettings;
import com.torrotix.anthill3.domain.singleton.im.jabber.JabberSettingsFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.log4j.Logger;

/**
 * Event listener for when we should restore the settings
 * in the service (probably after storing new settings)
 */
class XmppSettingsStoredEventListener implements EventListener {
    private static final Logger log = 
        Logger.getLogger(XmppSettingsStoredEventListener.class);

    /**
     * The match is on the exact string "XMPPSettingsStored", with an upper-case prefix;
     * getEventType further narrows delivery to DistributedEvent.
     */
    private static final Criteria[] CRITERIA = { 
        new FieldEqualsCriteria("distributedEventType", "XMPPSettingsStored") 
    };

    private final XmppImServiceServer service;
    
    /**
     * Constructor 
     */
    XmppSettingsStoredEventListener(XmppImServiceServer service) {
        this.service = service;
    }
    
    /*
     * @see com.torrotix.commons.services.event.EventListener#handleEvent(com.torrotix.commons.services.event.Event)
     */
    public void handleEvent(Event event) {
        try {
            UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
            try {
                JabberSettings settings = JabberSettingsFactory.getInstance().restore();  
                this.service.setXmppSettings(settings);
            }
            finally {
                // Closed in finally, so the unit of work is released even when restore or
                // setXmppSettings throws; that exception still reaches the outer catch.
                uow.close();
            }
        }
        catch (Exception e) {
            log.error("Error processing distributed event: " + event.getProperties().toString(), e);
        }
    }

    /*
     * @see com.torrotix.commons.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        return CRITERIA;
    }

    /*
     * @see com.torrotix.commons.services.event.EventListener#getEventType()
     */
    public String getEventType() {
        return "DistributedEvent";
    }

}
