/*
 * Keeps one persistent record of repository committers, each with per-repository aliases and a
 * last commit date, plus the ids of linked source configs and the date a user limit was exceeded.
 * Callers feed commit data through addCommitters or addCommitter, which match a username to an
 * existing committer in a fixed order before creating a new one, and call setDirty so the change
 * is saved. Committer state is guarded by the object's own monitor, while the source config id set
 * is guarded by a lock on the set itself, so the two can change independently. copy and readObject
 * both supply the transient profile factory that addCommitter needs.
 */
package com.torrotix.anthill3.domain.repositoryusers;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistentRegistrarProvider;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.SourceConfigFactory;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.anthill3.domain.userprofile.UserProfileFactory;
import com.torrotix.anthill3.persistence.UnitOfWorkPersistentRegistrarProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the committers seen across source code repositories.
 */
public class RepositoryUsers
        extends AbstractPersistent {
    private static final long serialVersionUID = 317989802694566438L;
    
    // the date that the user limit has been exceeded
    protected Date userLimitExceeded;
    
    // a set of users for the project
    protected Set<RepositoryCommitter> committerSet = new HashSet<RepositoryCommitter>();
    
    // set when the stored users could not be restored intact
    protected boolean tamperedWith = false;
    
    /**
     * Ids of source configs linked to these users; every access synchronizes on this set rather
     * than on the object, and each block ends with notifyAll for any thread waiting on it.
     */
    protected Set<Long> sourceConfigIdSet = new HashSet<Long>();
    
    /**
     * Transient, so it is not serialized; readObject sets it again after deserialization so
     * addCommitter can still look up profiles.
     */
    protected transient UserProfileFactory userProfileFactory;
    
    /**
     * Constructor
     */
    public RepositoryUsers() {
        // A new instance has isNew true and tamperedWith false.
        this(true);
    }


    /**
     * Dao constructor
     */
    public RepositoryUsers(boolean isNew) {
        this(isNew, false);
    }


    /**
     * Dao constructor
     */
    public RepositoryUsers(boolean isNew, boolean tamperedWith) {
        // Both public constructors end here with a unit-of-work registrar provider and the shared
        // profile factory; the protected constructor lets callers pass their own.
        this(new UnitOfWorkPersistentRegistrarProvider(), UserProfileFactory.getInstance(),
            isNew, tamperedWith);
    }

    /**
     * Dao constructor
     */
    protected RepositoryUsers(PersistentRegistrarProvider persistentRegistrarProvider,
            UserProfileFactory userProfileFactory,
            boolean isNew, boolean tamperedWith) {
        
        super(persistentRegistrarProvider, isNew);
        
        this.userProfileFactory = userProfileFactory;
        this.tamperedWith = tamperedWith;
    }
    
    /**
     * Add the specified user to the specified repository
     * @param repo the repository to add to
     * @param username the user to add
     * @param commitDate the date of the user commit
     * @throws PersistenceException
     */
    public synchronized void addCommitter(Repository repo, String username, Date commitDate) throws PersistenceException {
        // Null or blank names are ignored; other names are trimmed and lowercased, so 'Alice ' and
        // 'alice' resolve to the same committer.
        if (username != null && username.trim().length() > 0) {
            username = username.trim().toLowerCase();
            
            // see if the username already exists in the repository
            for (RepositoryCommitter committer : getCommitterArray()) {
                for (RepositoryCommitterAlias alias : committer.getAliasArray()) {
                    if (repo.getId().equals(alias.getRepositoryId())
                            && username.equalsIgnoreCase(alias.getName())) {
                        // Only a later date moves lastCommitDate forward, so replaying older
                        // commits leaves it unchanged and does not mark the object dirty.
                        if (commitDate.after(committer.getLastCommitDate())) {
                            committer.setLastCommitDate(commitDate);
                            setDirty();
                        }
                        
                        return;
                    }
                }
            }
            
            // matches a user name
            for (RepositoryCommitter committer : getCommitterArray()) {
                // Reaching this loop means the name has no alias for this repository yet, so an
                // alias is added and the object is marked dirty even when the date is older.
                if (committer.getName().equalsIgnoreCase(username)) {
                    committer.addAlias(new RepositoryCommitterAlias(username, repo));
                    setDirty();
                    
                    if (commitDate.after(committer.getLastCommitDate())) {
                        committer.setLastCommitDate(commitDate);
                    }
                    return;
                }
            }
            
            // see if a user name already exists for the alias
            UserProfile[] aliasMatchingProfiles =
                userProfileFactory.restoreAllForRepositoryAlias(repo, username);
            // Profiles come from the profile factory, not from this set; a profile's user joins an
            // existing committer with the same name, and that comparison is case-sensitive, unlike
            // the loops above.
            if (aliasMatchingProfiles.length > 0) {
                for (UserProfile aliasMatchingProfile : aliasMatchingProfiles) {
                    User matchingUser = aliasMatchingProfile.getUser();
                    
                    for (RepositoryCommitter committer : getCommitterArray()) {
                        if (matchingUser.getName().equals(committer.getName())) {
                            committer.addAlias(new RepositoryCommitterAlias(username, repo));
                            setDirty();
                            
                            if (commitDate.after(committer.getLastCommitDate())) {
                                committer.setLastCommitDate(commitDate);
                            }
                            
                            return;
                        }
                    }
                }

                // No profile user has a committer yet, so the new committer takes the first
                // profile's user name, not the raw username; for example, alias 'jdoe' with
                // profile user 'john' gives committer 'john' with alias 'jdoe'.
                User matchingUser = aliasMatchingProfiles[0].getUser();
                RepositoryCommitter committer = new RepositoryCommitter(matchingUser.getName(), commitDate);
                committer.addAlias(new RepositoryCommitterAlias(username, repo));
                committerSet.add(committer);
                setDirty();
                
                return;
            }
            else {
                // see if there is already a committer matching by alias
                for (RepositoryCommitter committer : getCommitterArray()) {
                    for (RepositoryCommitterAlias alias : committer.getAliasArray()) {
                        // Matches an alias from another repository, so a name seen in a second
                        // repository is attached to the same committer.
                        if (username.equalsIgnoreCase(alias.getName())) {
                            committer.addAlias(new RepositoryCommitterAlias(username, repo));
                            setDirty();
                            
                            if (commitDate.after(committer.getLastCommitDate())) {
                                committer.setLastCommitDate(commitDate);
                            }
                            
                            return;
                        }
                    }
                }
                
                // no alias, add a new one
               RepositoryCommitter committer = new RepositoryCommitter(username, commitDate);
                // A new committer starts with commitDate and one alias for this repository under
                // its own name.
                committer.addAlias(new RepositoryCommitterAlias(username, repo));
                this.committerSet.add(committer);
                setDirty();
            }
        }
    }

    /**
     * Add committers to this set of RepositoryCommitters
     */
    public synchronized void addCommitters(
            Repository repo,
            Map<String, Date> userCommitDateMap) throws PersistenceException {
        // Null or empty maps do nothing; the object is marked dirty once before the loop, entries
        // with a null name or date are skipped, and each other entry goes through addCommitter,
        // which re-enters this monitor.
        if (userCommitDateMap != null && !userCommitDateMap.isEmpty()) {
            Iterator usernameItr = userCommitDateMap.entrySet().iterator();
            setDirty();
            
            while (usernameItr.hasNext()) {
                Map.Entry entry = (Map.Entry)usernameItr.next();
                
                if (entry.getKey() != null && entry.getValue() != null) {
                    addCommitter(repo, (String)entry.getKey(), (Date)entry.getValue());
                }
            }
        }
    }
    
    public void addSourceConfig(SourceConfig<?> config) {
        
        if(config != null) {
            
            // Locks the id set rather than this object, so committer updates are not blocked; an
            // id already in the set leaves it unchanged but still marks the object dirty.
            synchronized (sourceConfigIdSet) {
                setDirty();
                
                sourceConfigIdSet.add(config.getId());
                sourceConfigIdSet.notifyAll();
            }
        }
    }
    
    
    public void removeSourceConfig(SourceConfig<?> config) {
        if(config != null) {
            
            synchronized (sourceConfigIdSet) {
                setDirty();
                
                sourceConfigIdSet.remove(config.getId());
                sourceConfigIdSet.notifyAll();
            }
        }
    }
    
    public boolean containsSourceConfig(SourceConfig<?> config) {
        boolean result = false;
        
        if(config != null) {
            synchronized (sourceConfigIdSet) {
                result = sourceConfigIdSet.contains(config.getId());
                sourceConfigIdSet.notifyAll();
            }
        }
        
        return result;
    }
    
    
    public boolean isSourceConfigSetEmpty() {
        boolean result = false;
        
        synchronized (sourceConfigIdSet) {
            result = sourceConfigIdSet.isEmpty();
            sourceConfigIdSet.notifyAll();
        }
        
        return result;
    }
    
    public Long[] getSourceConfigIdArray() {
        Long[] result = null;
        
        synchronized (sourceConfigIdSet) {
            // The array is sized and filled under the same lock, so it matches the set at one
            // moment.
            result = new Long[sourceConfigIdSet.size()];
            sourceConfigIdSet.toArray(result);
            sourceConfigIdSet.notifyAll();
        }
        
        return result;
    }
    
    /**
     * Remove the ids of source configs that can no longer be restored.
     */
    public void verifySourceConfigIdSet() {
        boolean isDirty = false;
        
        SourceConfigFactory factory = SourceConfigFactory.getInstance();
        
        //Need to gaurd against sourceconfig objects being in the sythronized collection when there shouldn't be.
        synchronized (sourceConfigIdSet) {
            // getSourceConfigIdArray re-enters the monitor already held here, which Java allows,
            // and returns a snapshot, so removing ids inside the loop does not disturb the
            // iteration.
            Long[] idArray = this.getSourceConfigIdArray();
            
            for (int i = 0; i< idArray.length; i++) {
                Long id = idArray[i];
                
                try {
                    // An id is dropped when the factory returns null or throws for it; setDirty
                    // runs once afterwards, and only if something was dropped.
                    if(factory.restore(id) == null) {
                        isDirty = true;
                        sourceConfigIdSet.remove(id);
                    }
                }
                catch(Exception e) {
                    sourceConfigIdSet.remove(id);
                    isDirty = true;
                }   
            }
            
            if(isDirty) {
                this.setDirty();
            }
            
            sourceConfigIdSet.notifyAll();
        }
    }
    
    public synchronized RepositoryCommitter[] getCommitterArray() {
        // Returns a snapshot array, which lets addCommitter loop over committers while it adds to
        // committerSet.
        return committerSet.toArray(new RepositoryCommitter[0]);
    }

    public Date getUserLimitExceeded() {
        // The date is cloned on the way out and on the way in, so callers cannot change the stored
        // value through a shared Date.
        return userLimitExceeded == null ? null : (Date) userLimitExceeded.clone();
    }

    public void setUserLimitExceeded(Date userLimitExceeded) {
        setDirty();
        
        this.userLimitExceeded =
                userLimitExceeded == null ? null : (Date) userLimitExceeded.clone();
    }

    /**
     * Sets the date only when it differs from the stored one.
     * @return whether the stored date changed
     */
    public boolean updateUserLimitExceeded(Date userLimitExceeded) {
        // The comparison handles null: null to null is no change, while null to a date or a date
        // to null is a change; only a change calls the setter and marks the object dirty.
        boolean modified = userLimitExceeded == null
                ? this.userLimitExceeded != null
                : !userLimitExceeded.equals(this.userLimitExceeded);
        if (modified) {
            setUserLimitExceeded(userLimitExceeded);
        }
        return modified;
    }

    /**
     * Copy with the same identity and state, sharing no mutable state with this one.
     */
    public synchronized RepositoryUsers copy() {
        // The copy gets its own registrar provider but shares the profile factory; committers are
        // copied one by one, and ids are copied under the set's lock.
        RepositoryUsers result = new RepositoryUsers(new UnitOfWorkPersistentRegistrarProvider(),
                userProfileFactory, isNew(), tamperedWith);
        initCopy(result);
        result.userLimitExceeded = getUserLimitExceeded();
        for (RepositoryCommitter committer : committerSet) {
            result.committerSet.add(committer.copy());
        }
        synchronized (sourceConfigIdSet) {
            result.sourceConfigIdSet.addAll(sourceConfigIdSet);
        }
        return result;
    }

    @Override
    public String toString() {
        return "Repository Users";
    }
    
    public boolean getTamperedWith() {
        return this.tamperedWith;
    }
    
    /**
     * Custom deserialization hook: reads the serialized fields, then sets the transient profile
     * factory again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        this.userProfileFactory = UserProfileFactory.getInstance();
    }
}
