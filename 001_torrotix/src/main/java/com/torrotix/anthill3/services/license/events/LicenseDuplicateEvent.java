package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.LicenseEvent;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Event indicating that two or more licenses exist with the same ID.
 */
public class LicenseDuplicateEvent extends LicenseEvent {


    /** The event code for network transmission. */
    public static final short EVENT_CODE = 1;


    /**
     * @return a copy of the array of duplicated license IDs
     */
    public long[] getDuplicateIds() {
        // This returns null when no array was set, since ObjectUtils.clone passes null through.
        return ObjectUtils.clone(this.duplicateIds);
    }


    /**
     * @param licenseIds the array of duplicated license IDs
     */
    public void setDuplicateIds(long[] licenseIds) {
        // The array is kept as given, not copied, so later changes by the caller stay visible.
        this.duplicateIds = licenseIds;
    }
    private long[] duplicateIds;

}
