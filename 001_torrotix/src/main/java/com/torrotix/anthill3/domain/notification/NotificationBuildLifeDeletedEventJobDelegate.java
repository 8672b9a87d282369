/*
 * Supplies a deleted build life's recorded details to notification steps and builds the step's
 * lookup context from those same details.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.buildlife.BuildLifeDeletedEvent;
import com.torrotix.anthill3.domain.buildlife.DeletedBuildLifeInfo;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

/**
 * The Build Life has been deleted - let everyone know
 */
public class NotificationBuildLifeDeletedEventJobDelegate 
        extends NotificationEventJobDelegate<BuildLifeDeletedEvent> {

    public NotificationBuildLifeDeletedEventJobDelegate(
            NotificationScheme scheme,
            BuildLifeDeletedEvent event) {
        super(scheme, event);
    }
    
    @Override
    protected void setStepContextProperties(
            NotificationSchemeWhoWhenStep notifyStep,
            BuildLifeDeletedEvent event) {
        super.setStepContextProperties(notifyStep, event);

        // All values come from DeletedBuildLifeInfo rather than a live build life. Besides the
        // whole info object, its id, user, project and originating workflow are each exposed under
        // their own key.
        DeletedBuildLifeInfo info = event.getDeletedBuildLifeInfo();
        
        notifyStep.setContextProperty("deletedBuildLifeInfo", info);
        notifyStep.setContextProperty("buildLifeId", info.getBuildLifeId());
        notifyStep.setContextProperty("user", info.getUser());
        notifyStep.setContextProperty("project", info.getProject());
        notifyStep.setContextProperty("workflow", info.getOriginatingWorkflow());
    }
    
    @Override
    protected LookupContext buildLookupContext(
            BuildLifeDeletedEvent event) {
        DeletedBuildLifeInfo info = event.getDeletedBuildLifeInfo();
        
        // The lookup context pairs the project with the originating workflow, both taken from the
        // same info object.
        return new LookupContext(info.getProject(), info.getOriginatingWorkflow());
    }

}
