package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.project.Project;

/**
 * Common attributes and methods for project-specific events.
 */
public interface NotificationProjectEvent
extends NotificationEvent {
    /**
     * Gets the project in which this event takes place.
     * @return Project
     */
    public Project getProject();
}
