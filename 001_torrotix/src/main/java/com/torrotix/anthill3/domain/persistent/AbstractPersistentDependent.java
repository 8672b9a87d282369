/*
 * Base class for objects that belong to a PersistentDependentOwner and can hold nested dependents
 * of their own. Calling setDirty() marks the owner dirty before setting the local modified bit,
 * while resetState clears the local bits and cascades downward. setOwner keeps the owner's
 * dependent set in step with this object's owner field.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.persistence.MetaDataIgnoreEquals;

import java.util.HashSet;

public abstract class AbstractPersistentDependent
implements PersistentDependent {
    private static final long serialVersionUID = -4628322596292003706L;

    /** bit associated with the modified status of this object */
    private static final int MODIFIED = 1 << 2;

    @MetaDataIgnoreEquals
    private PersistentDependentOwner owner;

    @MetaDataIgnoreEquals
    private int state;
    
    private HashSet <PersistentDependent> dependents;

    
    protected AbstractPersistentDependent() {
        super();
    }

    /**
     * Owners are compared by reference; moving to a new owner first removes this object from the
     * old owner's set, and null simply detaches it.
     */
    public void setOwner(PersistentDependentOwner owner) {
        if (this.owner != owner) {
            if (this.owner != null) {
                this.owner.removeDependent(this);
            }
            this.owner = owner;
            if (owner != null) {
                owner.registerDependent(this);
            }
        }
    }

    public PersistentDependentOwner getOwner() {
        return owner;
    }
    

    
    /**
     * Propagates to the owner first; setDirty(boolean) alone changes only this object's bit.
     */
    public void setDirty() {
        if (owner != null) {
            owner.setDirty();
        }
        setDirty(true);
    }


    public void setDirty(boolean cond) {
        if (cond) {
            state |= MODIFIED;
        }
        else {
            state &= ~MODIFIED;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDirty() {
        return ((state & MODIFIED) != 0);
    }

    /**
     * {@inheritDoc}
     */
    public void resetState() {
        // Clears every bit here and recursively in nested dependents; the owner's state is not
        // touched.
        this.state = 0;
        
        if (dependents != null && !dependents.isEmpty()) {
            for (PersistentDependent p : dependents) {
                p.resetState();
            }
        }
    }



    //********************************
    //** Dependents
    //********************************
    public void registerDependent(PersistentDependent dependent) {
        if (dependents == null) {
            dependents = new HashSet <PersistentDependent>();
        }
        
        dependents.add(dependent);
    }
    
    public void removeDependent(PersistentDependent dependent) {
        if (dependents != null) {
            dependents.remove(dependent);
        }
    }
    
    public PersistentDependent[] getDependentArray() {
        if (dependents != null) {
            return dependents.toArray(
                new PersistentDependent[dependents.size()]);
        }
        else {
            return new PersistentDependent[0];
        }
    }
}
