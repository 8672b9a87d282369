/*
 * Abstract persistent base holding a publisher's name and description. Each setter marks the
 * object dirty only when the value really changes, and copyCommonAttributes copies both fields
 * onto another publisher through those setters.
 */
package com.torrotix.anthill3.domain.publisher;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;

public abstract class Publisher 
extends AbstractPersistentDependent
implements Serializable {
    protected String name;
    protected String description;

    public abstract Publisher duplicate();

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // True when the old and new values differ, null included: null to "a" or "a" to null is a
        // change, while "a" to "a" or null to null leaves the object clean.
        if ((getName() != null && !getName().equals(name)) || (getName() == null && name != null)) {
            setDirty();
            this.name = name;
        }
    }
    
    /**
     * @return the name with every character that is not valid in a Java
     *         identifier replaced by an underscore
     */
    public String getSafeName() {
        StringBuilder buf = new StringBuilder();
        
        if (getName() != null) {
            for (char c : getName().toCharArray()) {
                // For example "my pub-1" becomes "my_pub_1"; a null name gives an empty string.
                buf.append(Character.isJavaIdentifierPart(c) ? c : '_');
            }
        }
        
        return buf.toString();
    }
    
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        if ((getDescription() != null && !getDescription().equals(description))
                || (getDescription() == null && description != null)) {
            setDirty();
            this.description = description;
        }
    }
    
    protected void copyCommonAttributes(Publisher publisher) {
        publisher.setName(getName());
        publisher.setDescription(getDescription());
    }
}
