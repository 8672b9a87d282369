/*
 * Sent by Version.setVersionStr when a version that is not new gets a different string; it carries
 * that Version.
 */
package com.torrotix.anthill3.domain.version.event;

import com.torrotix.anthill3.domain.version.Version;

public class VersionReNamedEvent extends VersionEvent {
    private static final long serialVersionUID = -5006433787198492671L;

    /**
     * CNSTR
     */
    public VersionReNamedEvent(Version version) {
        super(version);
    }
}
