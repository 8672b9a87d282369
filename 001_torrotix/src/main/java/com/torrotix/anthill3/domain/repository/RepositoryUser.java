/*
 * Persistent record of a user name belonging to one repository, keeping the repository as a handle
 * and caching the resolved object. Both setters mark the record dirty on every call, even when the
 * value is unchanged.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;

/**
 * Defines the RepositoryUser class. 
 */
public class RepositoryUser extends AbstractPersistent {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    private String name;
    
    private Handle repositoryHandle;
    
    private Repository repository;
    
    public RepositoryUser() {
    }
    
    public RepositoryUser(boolean isNew) {
        super(isNew);
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    
    public Repository getRepository() {
        if (repository == null) {
            // Resolves the stored handle on first access and reuses the result afterwards.
            repository = (Repository) repositoryHandle.dereference();
        }
        return repository;
    }

    public void setRepository(Repository repository) {
        setDirty();
        this.repository = repository;
        // The handle is what identifies the repository when stored; the object reference is only a
        // cache.
        this.repositoryHandle = new Handle(repository);
    }
    
}
