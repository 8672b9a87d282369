package com.torrotix.anthill3.services.event;

import com.torrotix.anthill3.services.exception.ExceptionService;

import java.util.EventObject;

/**
 * Hands one event to one listener on an EventService pool thread. The listener opens any unit of
 * work it needs itself. What it throws is passed to ExceptionService, so one failing listener does
 * not affect the others or the pool.
 */
class ProcessEventListenerRunnable implements Runnable {
    private final EventListener listener;

    private final EventObject event;

    ProcessEventListenerRunnable(final EventListener listener, final EventObject event) {
        this.listener = listener;
        this.event = event;
    }

    public void run() {
        // The thread is named after the listener and event while it runs.
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            thread.setName(threadName + ": " + listener.getClass().getSimpleName() + ": " + event);
            listener.handleEvent(event);
        }
        catch (Exception e) {
            ExceptionService.getInstance().handleSystemException(e);
        }
        finally {
            thread.setName(threadName);
        }
    }
}
