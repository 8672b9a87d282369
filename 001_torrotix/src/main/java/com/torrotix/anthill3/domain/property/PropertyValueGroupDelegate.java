/*
 * Describes a deferred "restoreAllForContainer" lookup of PropertyValueGroup objects whose single
 * argument is the container's Handle.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.GenericDelegate;

public class PropertyValueGroupDelegate extends GenericDelegate {
    
    private static final long serialVersionUID = 1L;

    public PropertyValueGroupDelegate(Handle containerHandle) {
        super(PropertyValueGroup.class, "restoreAllForContainer", 
                new Class<?>[] {Handle.class}, containerHandle);
    }
    
}
