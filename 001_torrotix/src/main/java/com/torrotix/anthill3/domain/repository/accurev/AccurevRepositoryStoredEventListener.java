/*
 * Reacts to distributed events whose distributedEventType is the repository-stored value sent by
 * AccurevRepository.postStore. It reads repoId from the event and asks
 * AccurevRepositoryStreamPoolManager to update that repository's lockable resources.
 */
package com.torrotix.anthill3.domain.repository.accurev;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * When an accurev repository is modified on a remote server, this listener will update
 * the lockableResources.
 */
public class AccurevRepositoryStoredEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(AccurevRepositoryStoredEventListener.class);

    private static final Criteria[] CRITERIA = {
        new FieldEqualsCriteria("distributedEventType", AccurevRepository.DISTRIBUTED_EVENT_TYPE_STORED)
    };

    @Override
    public void handleEvent(Event event) {
        try {
            Long repoId = event.getLong("repoId");
            AccurevRepositoryStreamPoolManager.getInstance().updateLockableResources(repoId);
        } catch (Exception e) {
            // Errors are logged together with all of the event's properties and are not rethrown
            // out of handleEvent.
            log.error("Error processing distributed event: " + event.getProperties().toString(), e);
        }
    }

    @Override
    public Criteria[] getCriteria() {
        // A shallow copy is returned, so callers cannot replace entries in the shared static
        // array.
        return ObjectUtils.clone(CRITERIA);
    }

    @Override
    public String getEventType() {
        return "DistributedEvent";
    }
}
