/*
 * A persistent label with a name and an optional description, where each setter marks the object
 * dirty only when the new value differs. toString returns the name.
 */
package com.torrotix.anthill3.domain.label;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.commons.util.ObjectUtil;

public class Label 
    extends AbstractPersistent {

    private static final long serialVersionUID = 1L;
    
    /** label name */
    String name;
    
    /** Description, optional */
    String description;
    

    public Label(String name) {
        // Creates a new object (isNew true) and sets the name through setName, so a non-null name
        // also marks it dirty.
        super(true);
        
        setName(name);
    }
    
    /**
     * Package-private, so only code in this package can create a Label with isNew chosen
     * explicitly.
     */
    Label(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name
     *
     * @param name
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        if(!ObjectUtil.isEqual(this.description , description)) {
            this.setDirty();
            this.description = description;
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns null when no name has been set.
        return getName();
    }
}
