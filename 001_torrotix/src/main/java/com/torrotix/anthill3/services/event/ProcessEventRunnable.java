package com.torrotix.anthill3.services.event;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;

import java.util.EventObject;

/**
 * Event processor.  Takes a sent event and broadcasts it to each of its 
 * listeners.
 */
class ProcessEventRunnable implements Runnable {
    private final EventService service;
    
    private final EventObject event;

    ProcessEventRunnable(final EventService service, final EventObject event) {
        this.service = service;
        this.event = event;
    }
    
    /**
     * Queues one runnable per matching listener, inside a system unit of work.
     */
    public void run() {
        // The thread is renamed after the event while it runs, and the original name is restored
        // in finally.
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        UnitOfWork uow = null;
        try {
            EventService service = getEventService();
            // Returns before opening a unit of work when the service has already shut down.
            if (service.isShutdown()) {
                return;
            }
            // Listeners are matched inside a unit of work owned by the system user. It is closed
            // in finally even when matching throws.
            uow = createUnitOfWork();
            
            thread.setName(threadName + ": " + event);
            
            EventListener[] listeners = service.getListeners(getEvent());
            
            // Each listener gets its own queued task, so one slow listener does not hold up the
            // rest. The shutdown check stops queueing partway through the list.
            for (EventListener listener : listeners) {
                if (service.isShutdown()) {
                    return;
                }
                
                ProcessEventListenerRunnable runnable = new ProcessEventListenerRunnable(listener, getEvent());
                service.addRunnable(runnable);
            }
        }
        catch (Exception e) {
            // Exceptions are passed to ExceptionService and never reach the pool thread.
            ExceptionService.getInstance().handleSystemException(e);
        }
        finally {
            closeUnitOfWork(uow);
            
            thread.setName(threadName);
        }
    }

    protected EventService getEventService() {
        return service;
    }

    /**
     * Allows lazy creation inside run method in order to trap exceptions 
     * related to the database boundary, etc.
     */
    protected UnitOfWork createUnitOfWork()
                throws PersistenceException {
        return UnitOfWork.create(UserFactory.getSystemUser());
    }
    
    /**
     * Allows handling of null unitOfWork
     */
    protected void closeUnitOfWork(final UnitOfWork uow) {
        // uow is null when the service was shut down or the unit of work could not be created.
        if (uow != null) {
            uow.close();
        }
    }

    EventObject getEvent() {
        return event;
    }
}
