/*
 * Holds the name and description shared by integration types, and marks the persistent object
 * dirty when either value actually changes. The self-referencing type parameter lets duplicate()
 * return the concrete subclass. duplicate() builds a fresh instance reflectively through
 * newIntegration, then copies attributes into it through duplicateCommonAttributes, which
 * subclasses can override to copy more. getSafeName turns the name into an identifier-like string
 * for XML configuration.
 */
package com.torrotix.anthill3.domain.integration;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

public abstract class Integration<T extends Integration>
    extends AbstractPersistentDependent
    implements Serializable {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    /** The name of the interface associated with this entity class */
    public static final String INTERFACE_NAME = "Integration";

    
    //**********************************************************************************************
    // Instance
    //**********************************************************************************************

    private String name = null;
    private String description = null;
    
    
    /**
     * Constructor
     */
    public Integration() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.integration.Integration#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see com.torrotix.anthill3.domain.integration.Integration#setName(java.lang.String)
     */
    public void setName(String name) {
        // setDirty runs only when the value differs, compared null-aware through
        // ObjectUtil.isEqual, so assigning the same name leaves the object clean.
        if (!ObjectUtil.isEqual(name, this.name)) {
            setDirty();
            this.name = name;
        }
    }
    
    /**
     * Get a name suitable for use in an xml configuration.
     */
    public String getSafeName() {
        String result = null;

        StringBuilder buf = new StringBuilder();
        // A null name yields an empty string, never null.
        if (name != null) {
            char[] chars = name.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Characters valid inside a Java identifier are kept and every other character
                // becomes one underscore, so "Nightly Build-2" gives "Nightly_Build_2" and the
                // length stays the same.
                if (Character.isJavaIdentifierPart(chars[i])) {
                    buf.append(chars[i]);
                } else {
                    buf.append("_");
                }
            }
        }
        result = buf.toString();

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.integration.Integration#getDescription()
     */
    public String getDescription() {
        return description;
    }

    /**
     * @see com.torrotix.anthill3.domain.integration.Integration#setDescription(java.lang.String)
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * @return a duplicate publisher
     */
    public final T duplicate() {
        try {
            T integration = newIntegration();
            return duplicateCommonAttributes(integration);
        }
        catch (RuntimeException e) {
            // Unchecked failures pass through unchanged; only the checked reflection exceptions
            // from newIntegration are wrapped, with the class name in the message.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to construct a new instance of '"
                + getClass().getName() + "': " + e.getMessage(), e);
        }
    }
    
    /**
     * @return a new instance of this publisher (without children or attributes)
     */
    protected final T newIntegration()
    throws InstantiationException, IllegalAccessException {
        // Requires the concrete subclass to have an accessible no-argument constructor; the
        // returned object starts empty and is not yet a copy.
        return (T) getClass().newInstance();
    }

    /**
     * Duplicate attributes that are common to all publishers.
     * 
     * @param pub The publisher to populate with common attributes.
     */
    protected T duplicateCommonAttributes(T pub) {
        // Goes through the setters, so the new instance is marked dirty whenever a copied value
        // differs from its null default.
        pub.setName(getName());
        pub.setDescription(getDescription());
        return pub;
    }
}
