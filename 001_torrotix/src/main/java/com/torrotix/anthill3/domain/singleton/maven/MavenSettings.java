package com.torrotix.anthill3.domain.singleton.maven;

import com.torrotix.anthill3.domain.singleton.Singleton;

/**
 * The Maven Settings.
 */
public class MavenSettings extends Singleton {

    /**
     * Change this value only when the serialized form of the class changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for a new object
     */
    public MavenSettings() {
        super();
    }
    
    /**
     * Constructor for an existing object
     */
    public MavenSettings(boolean isNew) {
        // Pass false for objects restored from storage.
        super(isNew);
    }
}
