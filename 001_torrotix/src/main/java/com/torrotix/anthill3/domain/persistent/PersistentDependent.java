package com.torrotix.anthill3.domain.persistent;

/**
 *	Interface implemented by objects that maintain a reference to a parent
 *  object and provide a method for informing the parent when the object
 *  is changed.
 */
public interface PersistentDependent extends PersistentDependentOwner {
    /**
     * Sets the owner of this PersistentDependent.
     */
    public void setOwner(PersistentDependentOwner owner);
    
    /**
     * Gets the owner of this PersistentDependent
     */
    public PersistentDependentOwner getOwner();
    
    /**
     * Called when the dependent object is changed.
     */
    public void setDirty();
    
    /**
     * Returns <code>true</code> if the object has uncommitted changes
     */
    public boolean isDirty();
}
