/*
 * Sent by Version.setReleased when the flag changes to false, after the field is updated; it
 * carries that Version.
 */
package com.torrotix.anthill3.domain.version.event;

import com.torrotix.anthill3.domain.version.Version;

public class VersionUnReleasedEvent extends VersionEvent {
    private static final long serialVersionUID = 8820469712735343176L;

    /**
     * CNSTR
     */
    public VersionUnReleasedEvent(Version version) {
        super(version);
    }
}
