package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Named;

/**
 * Shared view over properties from several sources; PropertyTable stores project, system and
 * converted environment properties under this one type.
 */
public interface IProperty 
        extends Named {

    /**
     * @inheritDoc
     */
    String getName();
    
    /**
     * @return description
     */
    String getDescription();
    
    /**
     * @return value
     */
    String getValue();

    /**
     * @return whether the property is secure
     */
    boolean isSecure();

    /**
     * @param name cannot be null, and if it's changed, an exception will be thrown
     */
    void setName(String name);
    
    /**
     * @param description can be null
     */
    void setDescription(String description);
    
    /**
     * @param value can be null
     */
    void setValue(String value);

    /**
     * @param secure the secure to set
     */
    void setSecure(boolean secure);
}
