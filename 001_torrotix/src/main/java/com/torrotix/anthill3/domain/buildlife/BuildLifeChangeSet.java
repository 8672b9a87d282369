/*
 * Links a build life to a repository change set, keeping both a handle and a lazily resolved
 * reference to that change set.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;

public class BuildLifeChangeSet extends AbstractPersistentDependent {
    private static final long serialVersionUID = 4272066321974845321L;
    // Instance Variables
    protected Handle changeSetHandle;

    protected RepositoryChangeSet changeSet;

    public BuildLifeChangeSet(Handle changeSetHandle) {
        this.changeSetHandle = changeSetHandle;
    }
    
    public BuildLifeChangeSet(RepositoryChangeSet changeSet) {
        setChangeSet(changeSet);
    }

    public RepositoryChangeSet getChangeSet() {
        // When the object was built from a handle alone, the change set is dereferenced on first
        // access and cached, and later calls reuse the cached value.
        if (changeSet == null) {
            changeSet = (RepositoryChangeSet) changeSetHandle.dereference();
        }
        
        return changeSet;
    }
    
    public void setChangeSet(RepositoryChangeSet changeSet) {
        // The field and the handle are set together, so the handle refers to the same change set
        // that getChangeSet returns.
        this.changeSet = changeSet;
        this.changeSetHandle = new Handle(changeSet);
    }
}
