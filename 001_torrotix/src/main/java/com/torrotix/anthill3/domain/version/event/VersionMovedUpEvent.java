/*
 * VersionEvent subclass that only carries the given Version, read through getVersion, with no
 * state of its own.
 */
package com.torrotix.anthill3.domain.version.event;

import com.torrotix.anthill3.domain.version.Version;

public class VersionMovedUpEvent extends VersionEvent {
    private static final long serialVersionUID = -5006433787198492671L;

    /**
     * CNSTR
     */
    public VersionMovedUpEvent(Version version) {
        super(version);
    }
}
