/*
 * Abstract base for the version events: stores the Version as the EventObject source, and
 * getVersion casts it back. A null version makes EventObject throw IllegalArgumentException.
 */
package com.torrotix.anthill3.domain.version.event;

import com.torrotix.anthill3.domain.version.Version;

import java.util.EventObject;

public abstract class VersionEvent extends EventObject {
    private static final long serialVersionUID = 5962453613212995033L;

    /**
     * CNSTR
     */
    public VersionEvent(Version version) {
        super(version);
    }
    
    public Version getVersion() {
        return (Version) this.getSource();
    }
}
