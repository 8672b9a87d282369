/*
 * Lets callers wait for a given build life to finish. One listener, registered with an
 * EventService through register, receives every WorkflowEndEvent; when the ended workflow case has
 * a build life id and its workflow is originating, the callbacks added for that id through
 * addListener are called with it. The id-to-callbacks map is guarded by locking on the map itself,
 * and callbacks run outside that lock on a copy of the list. Nothing is delivered until register
 * has been called, and callbacks stay registered after being notified until removeListener is
 * called.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactory;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BuildEventListenerService {
    private static final Logger log = Logger.getLogger(BuildEventListenerService.class);

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final BuildEventListenerService instance = new BuildEventListenerService();

    public static BuildEventListenerService getInstance() {
        return instance;
    }

    /**
     * Keys are build life ids; each list holds callbacks in the order added, and the same callback
     * may be added more than once.
     */
    private final Map<Long, List<BuildEventListener>> buildListeners = new HashMap<Long, List<BuildEventListener>>();

    private final EventListener eventListener = new EventListener() {
        @Override
        public Class getEventClass() {
            return WorkflowEndEvent.class;
        }

        @Override
        public Criteria[] getCriteria() {
            return null;
        }

        @Override
        public void handleEvent(EventObject event) {
            // The unit of work is opened as the system user around the domain lookups below and is
            // closed in the finally block even if they fail.
            UnitOfWork uow = null;
            try {
                uow = UnitOfWorkFactory.getInstance().create(UserFactory.getSystemUser());
                WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) event;
                WorkflowCase workflowCase = workflowEndEvent.getSource();
                Long buildLifeId = workflowCase.getBuildLifeId();
                if (buildLifeId != null) {
                    Workflow workflow = workflowCase.getWorkflow();
                    // Only originating workflows count as build completion; other workflows ending
                    // on the same build life notify no one.
                    if (workflow.isOriginating()) {
                        buildCompleted(buildLifeId);
                    }
                }
            }
            catch (Exception e) {
                // Failures are logged and not rethrown; a callback that throws also stops the rest
                // of that id's list from being called.
                log.error("Error handling build event.", e);
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
    };

    public void register(EventService eventService) {
        eventService.registerEventListener(eventListener);
    }

    public void unregister(EventService eventService) {
        eventService.removeEventListener(eventListener);
    }

    public void addListener(Long buildLifeId, BuildEventListener listener) {
        synchronized (buildListeners) {
            List<BuildEventListener> listeners = buildListeners.get(buildLifeId);
            if (listeners == null) {
                listeners = new ArrayList<BuildEventListener>();
                buildListeners.put(buildLifeId, listeners);
            }

            listeners.add(listener);
        }
    }

    public void removeListener(Long buildLifeId, BuildEventListener listener) {
        synchronized (buildListeners) {
            List<BuildEventListener> listeners = buildListeners.get(buildLifeId);
            if (listeners != null) {
                // Removes only the first matching entry, and the key is dropped once its list is
                // empty so the map keeps no empty lists.
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    buildListeners.remove(buildLifeId);
                }
            }
        }
    }

    /**
     * The list is copied under the lock so callbacks may add or remove listeners, and other
     * threads may change the map, while notification runs without ConcurrentModificationException.
     */
    private void buildCompleted(Long buildLifeId) {
        List<BuildEventListener> listenersToNotify = null;
        synchronized (buildListeners) {
            List<BuildEventListener> listeners = buildListeners.get(buildLifeId);
            if (listeners != null) {
                listenersToNotify = new ArrayList<BuildEventListener>(listeners);
            }
        }

        if (listenersToNotify != null) {
            notifyListeners(listenersToNotify, buildLifeId);
        }
    }

    private void notifyListeners(List<BuildEventListener> listenersToNotify, Long buildLifeId) {
        for (BuildEventListener listener : listenersToNotify) {
            listener.buildComplete(buildLifeId);
        }
    }
}
