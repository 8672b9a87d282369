/*
 * Runs a notification scheme's who/when entries for one event. Each entry whose when-selector
 * accepts the event gets a step that is filled with event properties and executed under a lookup
 * context built for that event. Subclasses add their own properties and lookup context by
 * overriding the two hook methods, calling super first so that "event" and "eventSource" remain
 * set.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.runtime.scripting.LookupContext;

import java.util.EventObject;

/**
 * The notification for a NotificationEvent
 *
 */
public class NotificationEventJobDelegate<T extends NotificationEvent>
        extends NotificationJobDelegate {

    // the associated Event
    private final T event;
    
    public NotificationEventJobDelegate(
            NotificationScheme scheme,
            T event) {
        super(scheme);
        this.event = event;
    }
    
    protected T getEvent() {
        return this.event;
    }
   
    @Override
    protected void performWhoWhen(NotificationSchemeWhoWhen whoWhen)
    throws Throwable {
        // The event must also be an EventObject at runtime, or the cast throws ClassCastException;
        // a null event skips every entry.
        if ((this.getEvent() != null)
                && whoWhen.getWhenSelector().accept(
                        (EventObject) this.getEvent())) {
            LookupContext existingLookup = LookupContext.getCurrent();
            try {
                LookupContext.bind(this.buildLookupContext(this.getEvent()));

                NotificationSchemeWhoWhenStep notifyStep =
                    new NotificationSchemeWhoWhenStep(whoWhen);

                this.setStepContextProperties(notifyStep, this.getEvent());
                   
                ignoreFailuresExecuteStep(notifyStep, 
                        "Notify " + whoWhen.getWhenSelector().getName());

            } finally {
                // Rebinding the saved context in finally restores the caller's lookup context even
                // when building or running the step throws.
                LookupContext.bind(existingLookup);
            }
        }
    }

    protected void setStepContextProperties(
            NotificationSchemeWhoWhenStep notifyStep,
            T event) {
        
        notifyStep.setContextProperty("event", event);
        notifyStep.setContextProperty("eventSource", event.getSource());
    }
    
    protected LookupContext buildLookupContext(T event) {
        return null;
    }
    
}
