/*
 * Immutable, serializable record of one changed path in a change set: its path, change type and
 * revision number, all kept as strings and set only by the constructor.
 */
package com.torrotix.anthill3.dashboard.changes;

import java.io.Serializable;

/**
 * A change in a changeset.
 */
public class Change
    implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    
    
    private String path;
    private String type;
    private String revisionNumber;
    
    
    
    public Change(String path, String type, String revisionNumber) {
        this.path = path;
        this.type = type;
        this.revisionNumber = revisionNumber;
    }
    
    
    
    public String getPath() {
        return this.path;
    }
    
    
    
    public String getType() {
        return this.type;
    }
    
    
    
    public String getRevisionNumber() {
        return this.revisionNumber;
    }
}
