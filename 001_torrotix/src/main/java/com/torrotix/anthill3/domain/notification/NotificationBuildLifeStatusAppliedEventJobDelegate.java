/*
 * Supplies a status-applied event's data to notification steps: trace, workflow case, build
 * request, status, date and build life, each under its own key after the base event properties.
 * Values are read through getEvent(), the same object performWhoWhen passes in as pEvent.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatusAppliedEvent;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Handle the NotificationBuildLifeStatusApplied notification event.
 */
public class NotificationBuildLifeStatusAppliedEventJobDelegate
        extends NotificationEventJobDelegate<BuildLifeStatusAppliedEvent> {

    private static Logger log = 
        Logger.getLogger(NotificationBuildRequestEventJobDelegate.class);


    public NotificationBuildLifeStatusAppliedEventJobDelegate(
            NotificationScheme scheme,
            BuildLifeStatusAppliedEvent event) {
        super(scheme, event);
    }
    
  
    @Override
    protected void setStepContextProperties(
            NotificationSchemeWhoWhenStep notifyStep,
            BuildLifeStatusAppliedEvent pEvent) {
        super.setStepContextProperties(notifyStep, pEvent);
        Status status = this.getEvent().getStatus();
        Date date = this.getEvent().getDate();
        BuildLife buildLife = this.getEvent().getBuildLife();
        BuildLifeJobTrace jobTrace = this.getEvent().getBuildLifeJobTrace();
        WorkflowCase workflow = this.getEvent().getWorkflowCase();
        // A status applied without a workflow case gives a null request rather than failing, so
        // "workflow" and "request" are both null in that case.
        BuildRequest request = workflow != null ? workflow
                .getRequest() : null;
        notifyStep.setContextProperty("trace", jobTrace);
        notifyStep.setContextProperty("workflow", workflow);
        notifyStep.setContextProperty("request", request);
        notifyStep.setContextProperty("status", status);
        notifyStep.setContextProperty("date", date);
        notifyStep.setContextProperty("buildlife", buildLife);
    }
    
    @Override
    protected LookupContext buildLookupContext(
            BuildLifeStatusAppliedEvent event) {
        
        WorkflowCase workflow = this.getEvent().getWorkflowCase();
        
        // Only the workflow case feeds the lookup context, with null as the second argument. When
        // the event has no workflow case, the context is built from two nulls.
        return new LookupContext(workflow, null);
    }
}
