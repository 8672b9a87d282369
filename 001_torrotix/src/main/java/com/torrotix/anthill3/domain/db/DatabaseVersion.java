/*
 * Holds the database's version string as a persistent object that cannot be changed: the value is
 * set once in the constructor, and no setter exists.
 */
package com.torrotix.anthill3.domain.db;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

import java.io.Serializable;

//------------------------------------------------------------------------------
/**
 * Stores information about the database.
 */
public class DatabaseVersion extends AbstractPersistent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;


    /**
     * Constructor.
     */
    public DatabaseVersion(String version) {
        // Assigned without calling setDirty.
        this.version = version;
    }


    /**
     * Gets the version of the database.
     */
    public String getVersion() {
        return this.version;
    }
}
