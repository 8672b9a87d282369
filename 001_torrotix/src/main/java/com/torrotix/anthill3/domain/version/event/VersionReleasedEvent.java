/*
 * Sent by Version.setReleased when the flag changes to true, after the field is updated; it
 * carries that Version.
 */
package com.torrotix.anthill3.domain.version.event;

import com.torrotix.anthill3.domain.version.Version;

public class VersionReleasedEvent extends VersionEvent {
    private static final long serialVersionUID = -5006433787198492671L;

    /**
     * CNSTR
     */
    public VersionReleasedEvent(Version version) {
        super(version);
    }
}
