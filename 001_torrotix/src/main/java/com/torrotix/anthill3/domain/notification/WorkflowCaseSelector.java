package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.Persistent;

import java.util.EventObject;

/**
 * Chooses which workflow events a notification scheme acts on; implementations are persistent.
 */
public interface WorkflowCaseSelector extends Persistent {
    /**
     * Determine whether a notification case specified by the event is
     * selected.
     * 
     * @param event the event describing the case
     * @return true if the case is selected; false otherwise.
     */
    public boolean accept(EventObject event);
}
