package com.torrotix.anthill3.domain.userprofile;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;

/**
 * The name a user goes by in a given repository.
 */
public class UserRepoName extends AbstractPersistentDependent {
    private static final long serialVersionUID = -6262477115708003357L;
    
    /**
     * Transient cache of the repository. Only repoHandle is persisted; the cache is rebuilt on
     * demand after deserialization.
     */
    private transient Repository repository = null;
    protected Handle repoHandle = null;
    String name = null;
    
    public UserRepoName() {
    }
    
    public UserRepoName(Handle repoHandle, String name) {
        this.repoHandle  = repoHandle;
        this.name = name;
    }
    /**
     * Set the name on this object.
     * @param name The name to set.
     */
    public void setName(String name) {
        this.setDirty();
        this.name = name;
    }
    
    /**
     * Get the name on this object.
     * @return The name on this object.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the Repository associated with this alias.
     * @return The repository.
     */
    public Repository getRepository() {
        // Dereferences the handle once and caches the result for later calls.
        if (this.repository == null && this.repoHandle != null) {
            this.repository = (Repository) this.repoHandle.dereference();
        }
        
        return this.repository;
    }
    
    /**
     * Specify which repository this alias is associated with.
     * @param repository The Repository associated with this UserRepoName.
     */
    public void setRepository(Repository repository) {
        // Null is rejected, so a set repository always leaves a non-null handle.
        if (repository == null) {
            throw new NullPointerException("Repository parameter is null");
        }
        
        // Marks the object dirty before changing state, so the change is persisted.
        this.setDirty();
        this.repoHandle = new Handle(repository);
        this.repository = repository;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equality is by name and repository handle, not by persistent identity.
        if (o == null || !(o instanceof UserRepoName)) {
            return false;
        }
        
        UserRepoName urn = (UserRepoName) o;

        if (!ObjectUtil.isEqual(this.name, urn.name)) {
            return false;
        }
        
        if (!ObjectUtil.isEqual(this.repoHandle, urn.repoHandle)) {
            return false;
        }

        return true;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Mixes in the class hash, the name and seven times the handle hash, using the same fields
        // that equals compares.
        int result = UserRepoName.class.hashCode();
        
        if (this.name != null) {
            result += this.name.hashCode();
        }
        
        if (this.repoHandle != null) {
            result += 7 * this.repoHandle.hashCode();
        }
        
        if (this.name == null && this.repoHandle == null) {
            result = super.hashCode();
        }
        
        return result;
    }
}
