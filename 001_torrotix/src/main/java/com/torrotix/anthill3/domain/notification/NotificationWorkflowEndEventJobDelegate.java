/*
 * Notification job delegate for workflow-end events. It puts the ended workflow case and its build
 * request into each step's context, and builds the lookup context from that workflow case.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

import org.apache.log4j.Logger;

public class NotificationWorkflowEndEventJobDelegate extends NotificationEventJobDelegate<WorkflowEndEvent> {
    private static Logger log = Logger.getLogger(NotificationWorkflowEndEventJobDelegate.class);
    
    /**
     * Constructor
     * 
     * @param scheme
     * @param event
     */
    public NotificationWorkflowEndEventJobDelegate(NotificationScheme scheme, WorkflowEndEvent event) {
        super(scheme, event);
    }
    
    /**
     * Adds the workflow and its build request to the step context.
     */
    @Override
    protected void setStepContextProperties(NotificationSchemeWhoWhenStep notifyStep, WorkflowEndEvent event) {
        super.setStepContextProperties(notifyStep, event);
        
        // The event's source is the workflow case, and its entries are put after the superclass's
        // properties, so they replace any entries with the same names.
        WorkflowCase workflow = getEvent().getSource();
        BuildRequest request = workflow.getRequest();
        
        notifyStep.setContextProperty("workflow", workflow);
        notifyStep.setContextProperty("request", request);
    }

    /**
     * Builds the lookup context from the workflow that ended.
     */
    @Override
    protected LookupContext buildLookupContext(WorkflowEndEvent event) {
        WorkflowCase workflow = getEvent().getSource();
        // As with task events, only the workflow case is given, and the second argument is null.
        return new LookupContext(workflow, null);
    }
}
