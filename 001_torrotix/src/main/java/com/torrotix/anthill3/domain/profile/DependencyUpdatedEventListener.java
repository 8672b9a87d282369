/*
 * Reacts to distributed events whose distributedEventType is "DependenciesUpdated" by reloading
 * the build profile named in the event and refreshing ProfileDependencyCache for it. Each event
 * gets its own unit of work opened as the system user, which is closed whether or not the reload
 * succeeds. Failures are logged, not thrown, so handleEvent always returns normally.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.build.ProfileDependencyCache;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class DependencyUpdatedEventListener implements EventListener {

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(DependencyUpdatedEventListener.class);
    
    /**
     * Criteria.
     */
    private static final Criteria[] CRITERIA = {
        new FieldEqualsCriteria("distributedEventType", "DependenciesUpdated")
        };

    /**
     * Constructor
     */
    public DependencyUpdatedEventListener() {
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#handleEvent(
     *         com.torrotix.commons.services.event.Event)
     */
    public void handleEvent(Event event) {
        // The guard avoids building the event string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Got event: " + event.toString());
        }

        try {
            // The profile id travels as an event property, so the listener depends on the sender
            // setting "profileId".
            Long profileId = event.getLong("profileId");
            // No user is attached to an incoming distributed event, so the work runs as the system
            // user; the finally block closes this unit of work even if the restore or cache update
            // throws.
            UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
            try {
                // get profile
                BuildProfile profile = BuildProfileFactory.getInstance().restore(profileId);
                // A null result, for example when no profile with that id exists, is skipped
                // silently and leaves the cache unchanged.
                if (profile != null) {
                    // update the cache
                    ProfileDependencyCache.updateCache(profile);
                }
            }
            finally {
                uow.close();
            }
        }
        catch (Exception e) {
            // Any failure, including in creating the unit of work, is logged along with the event
            // properties and not rethrown, so it never propagates out of handleEvent.
            log.error("Error processing distributed event: "
                    + event.getProperties().toString(), e);
        }
    }
    

    /**
     * @see com.torrotix.commons.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        // Returns a shallow copy of the array, so callers cannot replace entries in the shared
        // static CRITERIA, though the criteria objects inside are shared.
        return ObjectUtils.clone(CRITERIA);
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#getEventType()
     */
    public String getEventType() {
        // Together with CRITERIA, this limits delivery to distributed events whose type field
        // equals "DependenciesUpdated".
        return "DistributedEvent";
    }
}
