package com.torrotix.anthill3.domain.persistent;

import java.io.Serializable;

/**
 *	Interface implemented by objects that may be parents of 
 *  <code>PersistentDependent</code> items.
 */
public interface PersistentDependentOwner extends Serializable {
    /**
     * Called when the dependent object is changed.
     */
    public void setDirty();
    
    /**
     * Returns <code>true</code> if the object has uncommitted changes
     */
    public boolean isDirty();
    
    /**
     * Used to specify if the object is dirty or not.  $object.setDirty(false)
     * is not the same as $object.resetState() because the latter will revert 
     * all data, while the former will leave the data intact.  setDirty(false)
     * should only be used in rare situations.
     */
    public void setDirty(boolean dirty);
    
    /**
     * Resets the state for the Persistent.
     */
    public void resetState();
    
    /**
     * Adds the given <code>PersistentDependent</code> to
     * the set of objects that should be notified when this one is changed.
     */
    public void registerDependent(PersistentDependent dependent);
    
    /**
     * Removes the given <code>PersistentDependent</code> from
     * the set of objects that should be notified when this one is changed.
     */
    public void removeDependent(PersistentDependent dependent);
    
    /**
     * Returns an array of all of the dependent objects.
     */
    public PersistentDependent[] getDependentArray();
}
