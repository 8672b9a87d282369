/*
 * Base class for build request events. The constructor stores a Handle to the request as the
 * EventObject source, and every accessor starts from that handle. getSource dereferences it on
 * each call. The workflow, notification scheme and build profile are all read through the resolved
 * request.
 */
package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.notification.NotificationWorkflowEvent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.workflow.Workflow;

import java.util.EventObject;

public abstract class BuildRequestEvent extends EventObject implements NotificationWorkflowEvent {

    public BuildRequestEvent(BuildRequest buildRequest) {
        super(Handle.valueOf(buildRequest));
    }
    
    @Override
    public BuildRequest getSource() {
        return (BuildRequest) getBuildRequestHandle().dereference();
    }
    
    /**
     * Returns the raw stored handle, so getBuildRequestId can read the id without dereferencing
     * the request.
     */
    public Handle getBuildRequestHandle() {
        return (Handle) super.getSource();
    }
    
    public Long getBuildRequestId() {
        return getBuildRequestHandle().getId();
    }
    
    public BuildRequest getBuildRequest() {
        return getSource();
    }

    public Workflow getWorkflow() {
        return getBuildRequest().getWorkflow();
    }

    public NotificationScheme getNotificationScheme() {
        return getWorkflow().getNotificationScheme();
    }
    
    public BuildProfile getBuildProfile() {
        return getBuildRequest().getBuildProfile();
    }
}
