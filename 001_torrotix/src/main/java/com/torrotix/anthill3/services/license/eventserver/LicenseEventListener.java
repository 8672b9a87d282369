package com.torrotix.anthill3.services.license.eventserver;

import com.torrotix.anthill3.services.license.events.LicenseAnnounceEvent;
import com.torrotix.anthill3.services.license.events.LicenseDuplicateEvent;

import java.util.EventListener;

/**
 * A listener to be notified when a {@link LicenseEvent} is received by the
 * {@link LicenseEventServer}.
 *
 */
public interface LicenseEventListener
    extends EventListener {

    /**
     * Called when a {@link LicenseAnnounceEvent} is received.
     *
     * @param event the event
     */
    void licenseAnnounced(LicenseAnnounceEvent event);

    /**
     * Called when a {@link LicenseDuplicateEvent} is received.
     *
     * @param event the event
     */
    void licenseDuplicated(LicenseDuplicateEvent event);
}
