/*
 * Represents a person who commits to repositories, identified by name alone, along with the date
 * of the last commit and a set of aliases, one per repository. Identity ignores case: equals
 * compares names with equalsIgnoreCase and hashCode hashes the lower-cased name, so two committers
 * whose names differ only in case count as one in a set. copy returns a separate instance with its
 * own date and its own alias copies, while the public constructor and the setters keep the objects
 * they are given.
 */
package com.torrotix.anthill3.domain.repositoryusers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RepositoryCommitter implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    protected String name;
    protected Set<RepositoryCommitterAlias> aliasSet;
    protected Date lastCommitDate;
    
    public RepositoryCommitter(String name, Date lastCommitDate) {
        this.name = name;
        this.lastCommitDate = lastCommitDate;
        this.aliasSet = new HashSet<RepositoryCommitterAlias>();
    }
    
    private RepositoryCommitter(String name, Date lastCommitDate, Set<RepositoryCommitterAlias> aliasSet) {
        if (lastCommitDate != null) {
            lastCommitDate = (Date) lastCommitDate.clone();
        }
        
        if (aliasSet != null) {
            // Sizes the new set so the copied aliases fit under the default 0.75 load factor
            // without rehashing, with a minimum of 16. For 30 aliases, 30/0.75 is 40, plus one
            // gives 41. For 5 aliases the result is 6 plus one, which is 7 and is raised to 16.
            int cap = Math.max(16, (int)(aliasSet.size() / 0.75f) + 1);
            Set<RepositoryCommitterAlias> copy = new HashSet<RepositoryCommitterAlias>(cap);
            for (RepositoryCommitterAlias a : aliasSet) {
                // Null entries stay null; every other alias is replaced by its own copy, which
                // shares the same repository handle.
                if (a != null) {
                    a = a.copy();
                }
                copy.add(a);
            }
            aliasSet = copy;
        }
        
        this.name = name;
        this.lastCommitDate = lastCommitDate;
        this.aliasSet = aliasSet;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public Date getLastCommitDate() {
        // Returns a clone, or null when no date is set, so callers cannot change the stored date
        // through the result.
        return ObjectUtils.clone(lastCommitDate);
    }
    
    public void setLastCommitDate(Date lastCommitDate) {
        this.lastCommitDate = lastCommitDate;
    }
    
    public RepositoryCommitterAlias[] getAliasArray() {
        final RepositoryCommitterAlias[] aliasArray = aliasSet.toArray(new RepositoryCommitterAlias[0]);
        
        // Each call returns a new array sorted by alias name with nulls last, so changing the
        // array does not affect the set.
        Arrays.sort(aliasArray, new RepositoryCommitterAliasComparator());
        
        return aliasArray;
    }
    
    public RepositoryCommitterAlias getAlias(long repoId, String username) {
        for (RepositoryCommitterAlias alias : this.aliasSet) {
            // Matches on repository id and a case-insensitive name, returns the first match in set
            // iteration order, and returns null when nothing matches.
            if (alias.getRepositoryId().longValue() == repoId && StringUtils.equalsIgnoreCase(alias.getName(), username)) {
                return alias;
            }
        }
        
        return null;
    }
    
    public boolean addAlias(RepositoryCommitterAlias alias) {
        return aliasSet.add(alias);
    }
    
    public boolean removeAlias(RepositoryCommitterAlias alias) {
        return aliasSet.remove(alias);
    }
    
    public int hashCode() {
        HashCodeBuilder hashCode = new HashCodeBuilder();
        
        // Users are unique based on their name and nothing else.
        hashCode.append(getName().toLowerCase());
        
        return hashCode.build();
    }
    
    public boolean equals(Object arg0) {
        if(!(arg0 instanceof RepositoryCommitter)) {
            return false;
        }
        
        RepositoryCommitter that = (RepositoryCommitter) arg0;
        EqualsBuilder equals = new EqualsBuilder();
        
        // Users are unique based on their name and nothing else.
        equals.appendSuper(StringUtils.equalsIgnoreCase(that.name, this.name));
        
        return equals.isEquals();
    }
    
    public RepositoryCommitter copy() {
        return new RepositoryCommitter(this.name, this.lastCommitDate, this.aliasSet);
    }
}
