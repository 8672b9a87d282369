package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.profile.BuildProfile;

/**
 * Interface for a Notification Event that relates to a build profile.
 *
 */
public interface NotificationBuildProfileEvent
        extends NotificationEvent {

    /**
     * The build profile this event relates to.
     */
    BuildProfile getBuildProfile();
    
}
