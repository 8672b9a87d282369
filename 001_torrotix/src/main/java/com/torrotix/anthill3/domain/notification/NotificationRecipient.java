package com.torrotix.anthill3.domain.notification;

import java.io.Serializable;

/**
 * Supplies one address or id per medium. A null value means none for that medium, and such
 * recipients are skipped.
 */
public interface NotificationRecipient
extends Serializable {
    
    /**
     * Gets the value for the given medium.
     * @param medium - EMAIL, YAHOOIM, etc
     * @return value
     */
    public String getNotificationMediumValue(NotificationMediumEnum medium);
}
