/*
 * Supplies a build-request event's request to notification steps under "request", after the base
 * "event" and "eventSource" properties. While each step runs, it binds a lookup context built from
 * that same request.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestEvent;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

import org.apache.log4j.Logger;

/**
 * Handle the NotificationBuildRequestEvent notification event.
 */
public class NotificationBuildRequestEventJobDelegate 
        extends NotificationEventJobDelegate<BuildRequestEvent> {

    private static Logger log = 
        Logger.getLogger(NotificationBuildRequestEventJobDelegate.class);

    /**
     * Constructor
     */
    public NotificationBuildRequestEventJobDelegate(
            NotificationScheme scheme,
            BuildRequestEvent event) {
        super(scheme, event);
    }
    
    @Override
    protected void setStepContextProperties(
            NotificationSchemeWhoWhenStep notifyStep,
            BuildRequestEvent pEvent) {

        super.setStepContextProperties(notifyStep, pEvent);
        
        BuildRequest request = this.getEvent().getBuildRequest();
        
        notifyStep.setContextProperty("request", request);
    }
    
    @Override
    protected LookupContext buildLookupContext(BuildRequestEvent event) {
        // Reads the request through getEvent() rather than the parameter; performWhoWhen passes
        // getEvent() as that parameter, so both name the same event.
        BuildRequest request = this.getEvent().getBuildRequest();
        return new LookupContext(request);
    }
}
