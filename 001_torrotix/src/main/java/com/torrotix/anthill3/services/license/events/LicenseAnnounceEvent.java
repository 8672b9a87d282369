package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.LicenseEvent;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Event announcing a set of license IDs from its source.
 */
public class LicenseAnnounceEvent extends LicenseEvent {

    /** The event code for network transmission. */
    public static final short EVENT_CODE = 0;


    /**
     * @return a clone of the array of license IDs
     */
    public long[] getLicenseIds() {
        // ObjectUtils.clone returns null for a null array; changes to the copy do not reach the
        // event.
        return ObjectUtils.clone(licenseIds);
    }


    /**
     * @param licenseIds the ids of the licenses this event advertises
     */
    public void setLicenseIds(long[] licenseIds) {
        // The array is stored as given, not copied.
        this.licenseIds = licenseIds;
    }
    private long[] licenseIds;

}
