package com.torrotix.commons.services.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torrotix.commons.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

/**
 * Delivers events to the registered listeners whose event type and criteria they meet. How
 * events travel is up to the subclass: sendEvent hands an event over, and the subclass passes
 * each event it receives to dispatch.
 */
public abstract class EventService {

    private static final Logger log = Logger.getLogger(EventService.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    protected EventService() {
    }

    /**
     * Hands the event over for delivery; a failure is thrown as an unchecked exception.
     */
    public abstract void sendEvent(Event event);

    public void registerEventListener(EventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs each listener the event is for, in the order registered; a failing listener is logged
     * and the others still run.
     */
    protected void dispatch(Event event) {
        for (EventListener listener : listeners) {
            if (isFor(listener, event)) {
                try {
                    listener.handleEvent(event);
                }
                catch (RuntimeException e) {
                    log.error("Event listener " + listener.getClass().getName() + " failed on " + event, e);
                }
            }
        }
    }

    private static boolean isFor(EventListener listener, Event event) {
        String type = listener.getEventType();
        if (type != null && !type.equals(event.getEventType())) {
            return false;
        }
        Criteria[] criteria = listener.getCriteria();
        if (criteria != null) {
            for (Criteria criterion : criteria) {
                if (criterion != null && !criterion.matches(event)) {
                    return false;
                }
            }
        }
        return true;
    }
}
