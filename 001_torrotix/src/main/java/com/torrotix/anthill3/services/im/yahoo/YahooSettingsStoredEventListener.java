/*
 * Reloads YahooSettings from persistence when a matching event arrives and hands the fresh
 * settings to the YahooImServiceServer given at construction. getEventType and getCriteria
 * restrict it to DistributedEvent events whose distributedEventType field equals
 * YahooSettingsStored.
 */
package com.torrotix.anthill3.services.im.yahoo;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.im.yahoo.YahooSettings;
import com.torrotix.anthill3.domain.singleton.im.yahoo.YahooSettingsFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.log4j.Logger;

class YahooSettingsStoredEventListener implements EventListener {
    
    private final static Logger log = Logger.getLogger(YahooSettingsStoredEventListener.class);
    
    private final static Criteria[] CRITERIA = {
        new FieldEqualsCriteria("distributedEventType", "YahooSettingsStored")
    };
    
    private final YahooImServiceServer service;
    
    YahooSettingsStoredEventListener(YahooImServiceServer service) {
        this.service = service;
    }
    
    public void handleEvent(Event event) {
        try {
            // The restore runs inside a unit of work opened as the system user, and the finally
            // block closes it even when restore or setYahooSettings throws.
            UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
            
            try {
                YahooSettings settings = YahooSettingsFactory.getInstance().restore();
                service.setYahooSettings(settings);
            }
            finally {
                uow.close();
            }
        }
        catch (Exception e) {
            // Failures are logged with the event's properties and not rethrown, so a failed
            // restore leaves the service with whatever settings it already had.
            log.error("Error processing distributed event: " + event.getProperties().toString(), e);
        }
    }

    public Criteria[] getCriteria() {
        return CRITERIA;
    }

    public String getEventType() {
        return "DistributedEvent";
    }
}
