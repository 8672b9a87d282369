package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.domain.persistent.Handle;

/**
 * An event that notifies listeners that a task has been completed.
 */
public class TaskCompletedEvent extends TaskEvent {
    /**
     * Generated serial version ID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * @param task
     *            the task from which this event was fired
     */
    public TaskCompletedEvent(Task task) {
        // The task is wrapped in a handle, so listeners get it back through getSource.
        super(Handle.valueOf(task));
    }
}
