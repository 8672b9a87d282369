/*
 * Immutable value holder that pairs a parent Handle and a child Handle with an int trigger
 * relationship code; the final, package-visible fields are set once in the constructor and read
 * back unchanged through the getters.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.Handle;

public class DependencyTriggerRelationship {
    final Handle parentHandle;
    final Handle childHandle;
    final int triggerRelationship;
    
    
    public DependencyTriggerRelationship(
            Handle parentHandle, Handle childHandle, int relationship) {
        this.parentHandle = parentHandle;
        this.childHandle = childHandle;
        this.triggerRelationship = relationship;
    }
    
    
    public Handle getParentHandle() {
        return parentHandle;
    }
    
    
    public Handle getChildHandle() {
        return childHandle;
    }
    
    
    public int getTriggerRelationship() {
        return triggerRelationship;
    }
}
