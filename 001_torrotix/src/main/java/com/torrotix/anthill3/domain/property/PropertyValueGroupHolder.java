package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Persistent;

/**
 * A persistent owner of property value groups. Each group records this owner's handle as its
 * container.
 */
public interface PropertyValueGroupHolder
    extends Persistent {
    
    /**
     * Return an array that contains all the property value groups.
     * @return an array containing the property value groups.
     */
    public PropertyValueGroup[] getPropertyValueGroups();

    /**
     * Return an array that contains all the property value groups with the given type.
     * An empty array is returned if no property value groups with the given type exist.
     * @param groupType the requested property value group type
     */
    public PropertyValueGroup[] getPropertyValueGroupsWithType(String groupType);
    
}
