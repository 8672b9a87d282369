/*
 * Listens for distributed events whose distributedEventType is "DependenciesDeleted" and removes
 * the cached dependency data for the build profile named by the event's profileId. The cache is
 * deleted inside a unit of work opened as the system user, which is closed even if the deletion
 * throws. Any error is logged together with the event's properties and is not rethrown.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.build.ProfileDependencyCache;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class DependencyDeletedEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(DependencyDeletedEventListener.class);
    private static final Criteria[] CRITERIA = new Criteria[] {
            new FieldEqualsCriteria("distributedEventType", "DependenciesDeleted"),
        };
    
    public void handleEvent(Event event) {
        try {
            Long profileId = event.getLong("profileId");
            
            Handle profileHandle = new Handle(BuildProfile.class, profileId);
            UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
            try {
                ProfileDependencyCache.deleteCache(profileHandle);
            }
            finally {
                uow.close();
            } 
        }
        catch (Exception e) {
            log.error("Error processing distributed event: " + event.getProperties().toString(), e);
        }
    }

    public Criteria[] getCriteria() {
        // Returns a clone, so callers cannot replace entries in the shared static criteria array.
        return ObjectUtils.clone(CRITERIA);
    }

    public String getEventType() {
        return "DistributedEvent";
    }
}
