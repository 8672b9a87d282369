package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.notification.FixedNotificationRecipient;
import com.torrotix.anthill3.domain.notification.NotificationMediumEnum;
import com.torrotix.anthill3.domain.notification.NotificationRecipient;

import java.util.ArrayList;
import java.util.List;

@Deprecated
/** This is only to be used with the notification framework which is deprecated
 */
public final class UserHelper {
    
    /**
     *  Creates one fixed NotificationRecipient per address, each with the
     *  given NotificationMediumEnum and the address as its recipient information.
     */
    @Deprecated
    public static NotificationRecipient[] createForNotification(
            NotificationMediumEnum medium, String[] addresses) {
        // One recipient per address, in input order. An empty array gives an empty result, and a
        // null array throws NullPointerException.
        List<NotificationRecipient> result = new ArrayList<NotificationRecipient>(addresses.length);
        for (String element : addresses) {
            final NotificationRecipient r = new FixedNotificationRecipient(medium, element);
            result.add(r);
        }
        return result.toArray(new NotificationRecipient[0]);
    }



    /**
     * Constructor.
     */
    private UserHelper() {
    }
}
