package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.notification.NotificationBuildProfileEvent;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;

import java.util.EventObject;

/**
 * An event that is associated with a particular task.
 */
public abstract class TaskEvent extends EventObject implements
        NotificationBuildProfileEvent {
    /**
     * Generated serial version ID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor for subclasses to call.
     * 
     * @param taskHandle handle to the task
     */
    public TaskEvent(Handle taskHandle) {
        // The event source is the Handle, not the task. getSource casts it back.
        super(taskHandle);
    }

    /**
     * @return the task this event is about.
     */
    @Override
    public Task getSource() {
        Handle handle = (Handle) super.getSource();
        // Every call dereferences the handle again. The override narrows the return type to Task.
        return (Task) handle.dereference();
    }

    /**
     * @return the scheme used by the workflow that placed the source task on
     * the job trace
     */
    public NotificationScheme getNotificationScheme() {
        Task task = getSource();
        // Requires the source task to have a job trace whose workflow case has a workflow.
        WorkflowCase wcase = task.getJobTrace().getWorkflowCase();
        NotificationScheme scheme = wcase.getWorkflow().getNotificationScheme();
        return scheme;
    }

    @Override
    public BuildProfile getBuildProfile() {
        Task task = getSource();
        WorkflowCase wcase = task.getJobTrace().getWorkflowCase();
        // Requires the workflow case to have a build life. The profile is read from that build
        // life.
        BuildLife buildLife = wcase.getBuildLife();
        BuildProfile buildProfile = buildLife.getProfile();
        return buildProfile;
    }
}
