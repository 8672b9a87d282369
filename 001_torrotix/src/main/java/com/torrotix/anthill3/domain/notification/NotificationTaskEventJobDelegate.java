/*
 * Notification job delegate for task events. It puts the task, its job trace, workflow case and
 * build request into each notification step's context, and builds the lookup context from that
 * workflow case. Both overrides read the source through getEvent() rather than through the event
 * parameter.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.task.Task;
import com.torrotix.anthill3.domain.task.TaskEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

import org.apache.log4j.Logger;

public class NotificationTaskEventJobDelegate extends NotificationEventJobDelegate<TaskEvent> {
    private static Logger log = Logger.getLogger(NotificationBuildRequestEventJobDelegate.class);
    
    /**
     * Constructor
     * 
     * @param scheme
     * @param event
     */
    public NotificationTaskEventJobDelegate(NotificationScheme scheme, TaskEvent event) {
        super(scheme, event);
    }
    
    /**
     * Adds the task, its job trace, workflow and build request to the step context.
     */
    @Override
    protected void setStepContextProperties(NotificationSchemeWhoWhenStep notifyStep,
            TaskEvent event) {
        super.setStepContextProperties(notifyStep, event);
        
        Task task = getEvent().getSource();
        // The code follows the chain from task to job trace to workflow case to build request
        // without null checks, so the task must have a job trace with a workflow case.
        WorkflowDefinitionJobTrace jobTrace = task.getJobTrace();
        WorkflowCase workflow = jobTrace.getWorkflowCase();
        BuildRequest request = workflow.getRequest();
        
        // These keys are set after the superclass's properties, so they replace any entries with
        // the same names that the superclass added.
        notifyStep.setContextProperty("task", task);
        notifyStep.setContextProperty("trace", jobTrace);
        notifyStep.setContextProperty("workflow", workflow);
        notifyStep.setContextProperty("request", request);
    }
    
    /**
     * Builds the lookup context from the workflow of the task's job trace.
     */
    @Override
    protected LookupContext buildLookupContext(TaskEvent event) {
        Task task = getEvent().getSource();
        WorkflowDefinitionJobTrace jobTrace = task.getJobTrace();
        WorkflowCase workflow = jobTrace.getWorkflowCase();
        // Only the workflow case is supplied, and the second argument is null.
        return new LookupContext(workflow, null);
    }
}
