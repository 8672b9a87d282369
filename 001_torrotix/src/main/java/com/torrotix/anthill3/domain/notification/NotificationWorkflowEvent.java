package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.workflow.Workflow;

/**
 * This interface should be implemented by NotificationEvents that relate to Workflow objects.
 */
public interface NotificationWorkflowEvent extends NotificationEvent {
    /**
     * @return the Workflow this event relates to.
     */
    Workflow getWorkflow();
}
