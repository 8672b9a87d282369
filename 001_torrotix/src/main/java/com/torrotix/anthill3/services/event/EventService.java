/*
 * Keeps registered listeners grouped by event class and delivers events asynchronously on a thread
 * pool. sendEvent queues a ProcessEventRunnable. That runnable calls getListeners, which collects
 * the event's class, superclasses and interfaces and keeps the registered listeners whose criteria
 * match. It then queues one runnable per matched listener through addRunnable. Registration and
 * removal use a concurrent map of concurrent sets, so they can overlap with dispatch. Pool sizes
 * and prestarting come from system properties, read once when the single instance is built at
 * class initialization.
 */
package com.torrotix.anthill3.services.event;

import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.commons.util.ConcurrentHashSet;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.PoolExecutor;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Event listener registration and dispatching.
 */
public class EventService {
    private static final Logger log = Logger.getLogger(EventService.class);
    
    /**
     * System property names; for example, -D with this class name plus ".minThreads=4" sets the
     * minimum to 4, and an absent or non-integer value gives the default.
     */
    public static final String MIN_THREADS_PROPERTY =
            EventService.class.getName() + ".minThreads";
    public static final int MIN_THREADS_DEFAULT = 10;
    public static final String MAX_THREADS_PROPERTY =
            EventService.class.getName() + ".maxThreads";
    public static final int MAX_THREADS_DEFAULT = 10;
    public static final String PRESTART_THREADS_PROPERTY =
            EventService.class.getName() + ".prestartThreads";
    public static final boolean PRESTART_THREADS_DEFAULT = false;
    
    /**
     * Created eagerly when the class initializes, which is why start does nothing.
     */
    private static final EventService instance = new EventService();
    
    public static EventService getInstance() {
        return instance;
    }
    
    public static void start() {
    }
    
    /**
     * Keyed by the exact class a listener returns from getEventClass. A set is created on the
     * first registration for a class and stays in the map even after it empties.
     */
    protected final ConcurrentHashMap<Class<?>, Set<EventListener>> eventClass2listeners =
    		new ConcurrentHashMap<Class<?>, Set<EventListener>>();
    
    protected final PoolExecutor executor;
    
    /**
     * Read and written under the instance lock. ProcessEventRunnable checks it before and during
     * fan-out, so it stops queuing listener work after shutdown.
     */
    private boolean isShutdown = false;
    
    EventService() {
        int minThreads = Integer.getInteger(
                MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        int maxThreads = Integer.getInteger(
                MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an
        // absent property gives false.
        boolean prestartThreads = Boolean.getBoolean(
                PRESTART_THREADS_PROPERTY);
        
        NamedThreadFactory threadFactory = new NamedThreadFactory(
                "EventService", NamedThreadFactory.ThreadMode.DAEMON);
        executor = new PoolExecutor(minThreads, maxThreads, 60L, TimeUnit.SECONDS,
                threadFactory);
        
        if (prestartThreads) {
            executor.prestartAllCoreThreads();
        }
    }
    
    public synchronized boolean isShutdown() {
        return this.isShutdown;
    }
    
    public synchronized void shutdown() {
        // The flag is set before the executor is told to shut down, so a dispatch runnable that
        // still runs sees it and returns early.
        this.isShutdown = true;
        executor.shutdown();
    }
    
    /**
     * A null event is ignored. The caller does not wait; matching and delivery both happen on pool
     * threads.
     */
    public void sendEvent(final EventObject event) {
        if (event != null) {
            ProcessEventRunnable runnable = new ProcessEventRunnable(this, event);
            addRunnable(runnable);
        }
    }
    
    /**
     * Adds a listener to the system.
     */
    public void registerEventListener(EventListener listener) {
    	// The set ignores a second registration of an equal listener, so it is still delivered
    	// once per event.
    	Set<EventListener> listeners = getListenersForClass(listener.getEventClass());
    	listeners.add(listener);
        if (log.isDebugEnabled()) {
            log.debug("Added listener " + listener.getClass().getSimpleName() +
                    " for " + listener.getEventClass().getSimpleName() +
                    " (total " + getListenerCount() + " listeners registered)");
        }
    }
    
    /**
     * Removes a listener from the system.
     */
    public void removeEventListener(EventListener listener) {
    	// Looks the set up without creating it, so removing a listener that was never registered
    	// adds no empty entry. Both kinds of miss log the same warning.
    	Set<EventListener> listeners = tryGetListenersForClass(listener.getEventClass());
    	if (listeners != null) {
        	if (!listeners.remove(listener)) {
        		log.warn("listener not found to deregister");
        	}
        	if (log.isDebugEnabled()) {
                log.debug("Removed listener " + listener.getClass().getSimpleName() +
                        " for " + listener.getEventClass().getSimpleName() +
                        " (total " + getListenerCount() + " listeners registered)");
            }
        }
    	else {
    		log.warn("listener not found to deregister");
    	}
    }

    /**
     * Sums the set sizes while other threads may be changing them, so the total is only a
     * snapshot.
     */
    public int getListenerCount() {
    	int count = 0;
    	for (Set<EventListener> listeners : eventClass2listeners.values()) {
    		if (listeners != null) {
    			count += listeners.size();
    		}
    	}
    	return count;
    }

    public void waitForShutdown() throws InterruptedException {
        // Shuts down and then reports any listeners still registered. It does not block waiting
        // for queued or running work to finish.
        this.shutdown();
        String message = getListenerCount() + " EventListeners left registered at shutdown";
        if (getListenerCount() > 0) {
           log.warn(message);
           if (log.isDebugEnabled()) {
           	for (Set<EventListener> listeners : eventClass2listeners.values()) {
        		if (listeners != null) {
        			for (EventListener el : listeners) {
        				String description = el.getClass().getSimpleName() +
					                        " for " + el.getEventClass().getSimpleName();
               			log.debug("Listener " + description);
        			}
        		}
        	}
           }
        }
        else if (log.isDebugEnabled()) {
           log.debug(message);
        }
    }
    
    /**
     * Used by ProcessEventRunnable for each per-listener delivery, so all event work shares this
     * one pool.
     */
    void addRunnable(final Runnable runnable) {
        executor.execute(runnable);
    }
    
    /**
     * Returns a list of all the listeners that match the event
     * 
     * This method is used by ProcessEventRunnable
     */
    EventListener[] getListeners(final EventObject eventObject) {
        List<Class<?>> eventClasses = new LinkedList<Class<?>>();
        
        // walk up the class hierarchy to find all super classes and implemented interfaces
        eventClasses.add(eventObject.getClass());
        for (int i = 0; i < eventClasses.size(); i++) {
            Class<?> eventClass = eventClasses.get(i);
            if (eventClass != null) {
                Class<?> superClass = eventClass.getSuperclass();
                if (superClass != null && !eventClasses.contains(superClass)) {
                    eventClasses.add(superClass);
                }
                for (Class<?> interfaze : eventClass.getInterfaces()) {
                    if (!eventClasses.contains(interfaze)) {
                        eventClasses.add(interfaze);
                    }
                }
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Processing event " + eventObject + " with superclases " + eventClasses);
        }
        
        // A set, so a listener reached through more than one class in the hierarchy is delivered
        // the event only once.
        Set<EventListener> listenerSet = new HashSet<EventListener>();
        
        // for each superclass and interface, find all the listeners that match this instance
        for (Class<?> eventClass : eventClasses) {
        	Set<EventListener> listeners = tryGetListenersForClass(eventClass);
            if (listeners != null) {
            	for (EventListener listener : listeners) {
                    try {
                        if (listener != null &&
                                Criteria.matchesEventObject(eventObject, listener.getCriteria())) {
                            listenerSet.add(listener);
                        }
                    }
                    catch (Exception e) {
                        ExceptionService.getInstance().handleSystemException(e);
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Matched " + listenerSet.size() + " listeners to event  " + eventObject);
        }
        return listenerSet.toArray(new EventListener[0]);
    }
    
    private Set<EventListener> getListenersForClass(Class<?> eventClass) {
    	Set<EventListener> listeners = new ConcurrentHashSet();
    	// putIfAbsent is atomic, so concurrent first registrations for one class end up sharing a
    	// single set. The fresh set is thrown away when one already exists.
    	Set<EventListener> previous = eventClass2listeners.putIfAbsent(eventClass, listeners);
    	return previous != null ? previous : listeners; 
    }
    
    private Set<EventListener> tryGetListenersForClass(Class<?> eventClass) {
    	return eventClass2listeners.get(eventClass);
    }
}
