package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.domain.persistent.Handle;

/**
 * An event that notifies listeners that a task has been created.
 */
public class TaskCreatedEvent extends TaskEvent {
    /**
     * Generated version ID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * @param task
     *            The task from which this event originated
     */
    public TaskCreatedEvent(Task task) {
        // The task is wrapped in a handle, so listeners get it back through getSource.
        super(Handle.valueOf(task));
    }
}
