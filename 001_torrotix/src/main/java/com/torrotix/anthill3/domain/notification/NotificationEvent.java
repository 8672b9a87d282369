package com.torrotix.anthill3.domain.notification;

/**
 * Interface for a Notification Event.
 */
public interface NotificationEvent {

    /**
     * Returns the NotificationScheme corresponding to this object.
     */
    public NotificationScheme getNotificationScheme();
    
    /**
     * Returns the source Object for this Notification Type
     * @return The Object
     */
    public Object getSource();
    
}
