/*
 * Base event for workflow cases that stores only a persistent Handle to the case as its source and
 * dereferences it again on every access. The build request, workflow and notification scheme
 * accessors all derive from that resolved case.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.notification.NotificationWorkflowEvent;
import com.torrotix.anthill3.domain.persistent.Handle;

import java.util.EventObject;

public abstract class WorkflowEvent extends EventObject implements NotificationWorkflowEvent {
    private static final long serialVersionUID = 3411837738344361575L;

    

    public WorkflowEvent(WorkflowCase source) {
        // The handle, not the case, goes to EventObject, so getSource must cast and dereference it
        // before returning a WorkflowCase.
        super(Handle.valueOf(source));
    }
    
    
    
    @Override
    public WorkflowCase getSource() {
        // Overrides EventObject.getSource with a covariant WorkflowCase return type, so each call
        // resolves the stored handle afresh.
        Handle handle = (Handle) super.getSource();
        
        return (WorkflowCase) handle.dereference();
    }
    
    @Deprecated
    public WorkflowCase getCase() {
        return getSource();
    }
    
    public BuildRequest getBuildRequest() {
        return getSource().getRequest();
    }
    
    
    public NotificationScheme getNotificationScheme() {
        WorkflowCase wcase = getSource();
        
        return wcase.getWorkflow().getNotificationScheme();
    }

    public Workflow getWorkflow() {
        return getSource().getWorkflow();
    }
}
