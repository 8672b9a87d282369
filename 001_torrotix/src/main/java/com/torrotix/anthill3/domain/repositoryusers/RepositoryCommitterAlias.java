/*
 * Links a committer name to one repository. It keeps a Handle to the repository, plus a transient
 * direct reference that is filled on demand. Two aliases are equal when their names match ignoring
 * case and their handles are equal, and hashCode combines the lower-cased name with the handle to
 * stay consistent with equals.
 */
package com.torrotix.anthill3.domain.repositoryusers;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.repository.Repository;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RepositoryCommitterAlias implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected transient Repository repo;
    protected Handle repoHandle;

    public RepositoryCommitterAlias(String name, Repository repo) {
        this.name = name;
        this.repo = repo;
        // The repository must not be null here, because its id is used to build the handle.
        this.repoHandle = new Handle(Repository.class, repo.getId());
    }
    
    /**
     * Leaves repo null; getRepository resolves it from the handle the first time it is needed.
     */
    RepositoryCommitterAlias(String name, Handle repoHandle) {
        this.name = name;
        this.repoHandle = repoHandle;
    }

    public String getName() {
        return name;
    }
    
    public Repository getRepository() {
        // The direct reference is transient, so after deserialization it is null again; it is
        // fetched once through the handle and then cached.
        if (repo == null && repoHandle != null) {
            repo = (Repository) repoHandle.dereference();
        }
        
        return repo;
    }
    
    public Long getRepositoryId() {
        return repoHandle.getId();
    }

    public boolean equals(Object arg0) {
        if(!(arg0 instanceof RepositoryCommitterAlias)) {
            return false;
        }

        RepositoryCommitterAlias that = (RepositoryCommitterAlias) arg0;
        EqualsBuilder equals = new EqualsBuilder();

        // Aliases are unique based on their name and repository
        equals.appendSuper(StringUtils.equalsIgnoreCase(this.name, that.name));
        equals.append(this.repoHandle, that.repoHandle);

        return equals.isEquals();
    }

    public int hashCode() {
        HashCodeBuilder hash = new HashCodeBuilder();

        // Aliases are unique based on their name and repository
        hash.append(this.name.toLowerCase());
        hash.append(this.repoHandle);

        return hash.toHashCode();
    }

    public RepositoryCommitterAlias copy() {
        return new RepositoryCommitterAlias(this.name, this.repoHandle);
    }
}
