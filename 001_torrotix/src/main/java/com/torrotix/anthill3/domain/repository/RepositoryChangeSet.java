/*
 * Holds one source-control commit as a persistent object: its id, date, file counts, comment,
 * module, branch, user and repository links, free-form properties and its file changes. The user
 * and repository links are kept as Handles plus caches that are dereferenced on first access.
 * Properties and the change list are both loaded lazily from their factories on first use. Setters
 * mark the object dirty only on a real change. isEquivalent compares this set with a VCS driver
 * change set, field by field and by file paths. compareTo orders sets by repository name, then
 * newest date first, then change id in descending order.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * A repository change set.
 */
public class RepositoryChangeSet
    extends AbstractPersistent
    implements Comparable<RepositoryChangeSet> {
    private static final long serialVersionUID = 1L;

    private String changeId;

    /**
     * The counts start at zero rather than null, so a new set reports 0 before any setter runs.
     */
    private Integer filesAdded = new Integer(0);
    private Integer filesChanged = new Integer(0);
    private Integer filesMoved = new Integer(0);
    private Integer filesRemoved = new Integer(0);
    
    private Date changeDate;
    private String comment;
    private String module;
    private String branch;

    /**
     * Null until initProperties loads it; the protected field lets subclasses reach the live
     * catalog.
     */
    protected Properties properties;
    private Handle repositoryUserHandle;
    private RepositoryUser repositoryUser;
    private Handle repositoryHandle;
    private Repository repository;

    /**
     * Transient lazy cache of the changes; null means not yet loaded, which differs from an empty
     * list.
     */
    private transient List<RepositoryChange> changeList = null;
    
    /**
     * Constructor
     */
    public RepositoryChangeSet() {
        super();
    }

    /**
     * Constructor
     */
    protected RepositoryChangeSet(boolean isNew) {
        super(isNew);
    }

    /**
     * The id of the change set. 
     */
    public String getChangeId() {
        return changeId; 
    }
    
    /**
     * The id of the change set. 
     */
    public void setChangeId(String changeId) {
        if (!ObjectUtil.isEqual(this.changeId, changeId)) {
            setDirty();
            this.changeId = changeId;
        }
    }
    
    /**
     * @return the filesAdded
     */
    public Integer getFilesAdded() {
        return filesAdded;
    }

    /**
     * @param filesAdded the filesAdded to set
     */
    public void setFilesAdded(Integer filesAdded) {
        if (!ObjectUtil.isEqual(this.filesAdded, filesAdded)) {
            setDirty();
            this.filesAdded = filesAdded;
        }
    }

    /**
     * @return the filesChanged
     */
    public Integer getFilesChanged() {
        return filesChanged;
    }

    /**
     * @param filesChanged the filesChanged to set
     */
    public void setFilesChanged(Integer filesChanged) {
        if (!ObjectUtil.isEqual(this.filesChanged, filesChanged)) {
            setDirty();
            this.filesChanged = filesChanged;
        }
    }

    /**
     * @return the filesMoved
     */
    public Integer getFilesMoved() {
        return filesMoved;
    }

    /**
     * @param filesMoved the filesMoved to set
     */
    public void setFilesMoved(Integer filesMoved) {
        if (!ObjectUtil.isEqual(this.filesMoved, filesMoved)) {
            setDirty();
            this.filesMoved = filesMoved;
        }
    }

    /**
     * @return the filesRemoved
     */
    public Integer getFilesRemoved() {
        return filesRemoved;
    }

    /**
     * @param filesRemoved the filesRemoved to set
     */
    public void setFilesRemoved(Integer filesRemoved) {
        if (!ObjectUtil.isEqual(this.filesRemoved, filesRemoved)) {
            setDirty();
            this.filesRemoved = filesRemoved;
        }
    }

    /**
     * The date of the change set.
     */
    public Date getChangeDate() {
        // Dates are cloned both on the way in and on the way out, so callers cannot mutate the
        // stored value.
        return changeDate == null ? null : (Date) changeDate.clone();
    }
    
    /**
     * The date of the change set.
     */
    public void setChangeDate(Date changeDate) {
        if (!ObjectUtil.isEqual(this.changeDate, changeDate)) {
            setDirty();
            this.changeDate = (changeDate == null ? null : (Date) changeDate.clone());
        }
    }
    
    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }
    
    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        if (!ObjectUtil.isEqual(this.comment, comment)) {
            setDirty();
            this.comment = comment;
        }
    }
    
    /**
     * @return the module
     */
    public String getModule() {
        return module;
    }

    /**
     * @param module the module to set
     */
    public void setModule(String module) {
        if (!ObjectUtil.isEqual(this.module, module)) {
            setDirty();
            this.module = module;
        }
    }
    
    /**
     * @return the branch
     */
    public String getBranch() {
        return branch;
    }

    /**
     * @param branch the branch to set
     */
    public void setBranch(String branch) {
        if (!ObjectUtil.isEqual(this.branch, branch)) {
            setDirty();
            this.branch = branch;
        }
    }
    
    /**
     * @return The repositoryUser
     */
    public RepositoryUser getRepositoryUser() {
        if (repositoryUser == null) {
            // repositoryUserHandle must be set when nothing is cached, or this line throws.
            repositoryUser = (RepositoryUser) repositoryUserHandle.dereference();
        }

        return repositoryUser;
    }

    /**
     * @param repositoryUser The repositoryUser to set.
     */
    public void setRepositoryUser(RepositoryUser repositoryUser) {
        // Compares handles, so another instance of the same stored user counts as no change.
        if (!ObjectUtil.isEqual(repositoryUserHandle, Handle.valueOf(repositoryUser))) {
            setDirty();
            this.repositoryUser = repositoryUser;
            this.repositoryUserHandle = Handle.valueOf(repositoryUser); 
        }
    }

    public String getUsername() {
        // Requires a linked user; the result is that user's name, which may itself be null.
        return getRepositoryUser().getName();
    }
    
    /**
     * @return id of the associated repository
     */
    public Long getRepositoryId() {
        // Reads the id from the handle without loading the repository; the handle must be set.
        return repositoryHandle.getId();
    }

    /**
     * @return The repository
     */
    public Repository getRepository() {
        if (repository == null) {
            // Dereferenced once and cached; repositoryHandle must be set at this point.
            repository = (Repository) repositoryHandle.dereference();
        }

        return repository;
    }

    /**
     * @param repository The repository to set.
     */
    public void setRepository(Repository repository) {
        if (!ObjectUtil.isEqual(repositoryHandle, Handle.valueOf(repository))) {
            setDirty();
            this.repository = repository;
            this.repositoryHandle = Handle.valueOf(repository);
        }
    }

    public String getProperty(String propName) {
        // Reads from a fresh copy built on every call, so frequent reads repeat the copy work.
        return getProperties().getProperty(propName);
    }

    public void setProperty(String propName, String propValue) {
        // A null value removes the key, and the set is marked dirty only if a key was actually
        // present.
        if (propValue == null) {
            if (getMutableProperties().remove(propName) != null) {
                setDirty();
            }
        } else {
            // if already set with same value, don't re-set
            String existingValue = getMutableProperties().getProperty(propName);
            // Setting a key to the value it already holds, for example "x" over "x", leaves the
            // object clean.
            if (!propValue.equals(existingValue)) {
                getMutableProperties().setProperty(propName, propValue);
                setDirty();
            }
        }
    }

    /**
     * Initialize the property cache, using lazy-loading to access properties.
     */
    protected synchronized void initProperties() {
        if (properties == null) {
            try {
                properties = RepositoryChangeSetFactory.getInstance()
                        .lazyRestoreRepositoryChangeSetProperties(this);
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * @return a defensive copy of the properties
     */
    public Properties getProperties() {
        initProperties();
        // propertyNames also yields any default entries, so the copy flattens defaults into plain
        // entries and changes to it never reach the stored catalog.
        Properties result = new Properties();
        Enumeration<String> propNames = (Enumeration<String>) properties.propertyNames();
        while (propNames.hasMoreElements()) {
            String propName = propNames.nextElement();
            result.setProperty(propName, properties.getProperty(propName));
        }
        return result;
    }

    /**
     * @return the properties catalog
     */
    protected Properties getMutableProperties() {
        initProperties();
        return properties;
    }

    /**
     * Set the properties. This is for persistence only.
     */
    protected void setProperties(Properties props) {
        // Used by persistence to install the loaded catalog; an equal catalog does not mark the
        // object dirty.
        if (!ObjectUtil.isEqual(properties, props)) {
            properties = props;
            setDirty();
        }
    }

    private void initChangeCache() {
        if (changeList == null) {
            // A new set starts with an empty list without querying; a stored set loads its changes
            // once, on first access.
            changeList = new ArrayList<RepositoryChange>();

            if (!isNew()) {
                RepositoryChangeFactory factory = RepositoryChangeFactory.getInstance();
                try {
                    Collections.addAll(changeList, factory.restoreAllForChangeSet(this));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    /**
     * @return The changes
     */
    public RepositoryChange[] getChanges() {
        initChangeCache();
        // Returns an array copy; changing it does not alter the cached list.
        return changeList.toArray(new RepositoryChange[0]);
    }

    /**
     * Add a change to the set.
     * 
     * @param change The change to add.
     */
    protected void addChange(RepositoryChange change) {
        initChangeCache();
        // No duplicate check; RepositoryChange.setChangeSet calls this only when the link really
        // changes.
        changeList.add(change);
    }

    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        // changeList is null when never loaded, so unloaded changes are not added.
        helper.addIfNotNull(changeList);
        
        return helper.getArray();
    }
    

    /**
     * Determine if the change set is equivalent to a VCSDriver change set.
     * 
     * @param changeSet The VCSDriver change set.
     * 
     * @return True if the changes are equivalent.
     */
    public boolean isEquivalent(ChangeSet changeSet) {

        // Only each change's path is taken from the driver set; change types and revisions are not
        // compared.
        Change[] changeArray = changeSet.getChangeArray();
        String[] filePaths = new String[changeArray.length];

        for (int c = 0; c < changeArray.length; c++) {
            filePaths[c] = changeArray[c].getPath();
        }

        return isEquivalent(changeSet.getId(),
            changeSet.getDate(),
            changeSet.getUser(),
            changeSet.getComment(),
            changeSet.getModule(),
            changeSet.getBranch(),
            filePaths);
    }

    /**
     * Determine if the change set is equivalent to a other change set (by its components)
     * 
     * @return True if the change sets are equivalent.
     */
    public boolean isEquivalent(String changeId, Date changeDate, String username, String comment, String module,
            String branch, String[] filePaths) {

        // These two tests together give a null-safe equality: a null change id matches only a null
        // argument.
        if (getChangeId() == null && changeId != null) {
            return false;
        }

        if (getChangeId() != null && !getChangeId().equals(changeId)) {
            return false;
        }

        // This set must have a date; Date.equals compares exact milliseconds.
        if (!getChangeDate().equals(changeDate)) {
            return false;
        }

        // A stored user that is null or "[unknown]" matches only a null username; for example, a
        // stored "[unknown]" against "bob" returns false.
        if ((getUsername() == null || getUsername().equals("[unknown]")) && username != null) {
            return false;
        }

        // A known stored name must equal the given username exactly.
        if (getUsername() != null && !getUsername().equals("[unknown]") && !getUsername().equals(username)) {
            return false;
        }

        if (getComment() == null && comment != null) {
            return false;
        }

        if (getComment() != null && !getComment().equals(comment)) {
            return false;
        }

        if (getModule() == null && module != null) {
            return false;
        }

        if (getModule() != null && !getModule().equals(module)) {
            return false;
        }

        if (getBranch() == null && branch != null) {
            return false;
        }

        if (getBranch() != null && !getBranch().equals(branch)) {
            return false;
        }

        // The counts must match, and then each stored path must appear among filePaths. Because
        // only that direction is checked, stored paths [a, a] match given paths [a, b].
        RepositoryChange[] changes = getChanges();
        if (changes.length != filePaths.length) {
            return false;
        }

        for (RepositoryChange change : changes) {
            // Determine if we have an identical change

            boolean foundPath = false;

            String changePath = change.getChangePath();
            for (String filePath : filePaths) {
                // Each stored change must have a non-null path, or this throws.
                if (changePath.equals(filePath)) {
                    foundPath = true;
                    break;
                }
            }

            if (!foundPath) {
                return false;
            }
        }

        return true;
    }

    public int compareTo(RepositoryChangeSet change) {
        int result = 0;

        // check repository names
        result = getRepository().getName().compareToIgnoreCase(change.getRepository().getName());

        if (result == 0) {
            // The arguments are reversed, so a set with a later date sorts before an earlier one.
            result = change.getChangeDate().compareTo(getChangeDate());
            
            if (result == 0) {
                // Also reversed, so change ids sort in descending string order; both sets need a
                // non-null id when they reach this line.
                result = change.getChangeId().compareTo(getChangeId());
            }
        }

        return result;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("id: ").append(getId()).append("\n");
        sb.append("change-id: ").append(getChangeId()).append("\n");
        sb.append("change-date: ").append(getChangeDate()).append("\n");
        
        // The repository is loaded through its handle if it is not cached yet; the "-" branch
        // covers a dereference that yields null.
        Repository repo = getRepository();
        if (repo != null) {
            sb.append("repo: ").append(repo.getName()).append("\n");
        }
        else {
            sb.append("repo: -\n");
        }
        return sb.toString();
    }

    /**
     * Delete this change set
     *
     */
    public void delete()
            throws UnableToDeleteException {
        // Loads the change list if needed and deletes each change, then marks this set deleted
        // instead of calling the base delete.
        RepositoryChange[] repositoryChanges = getChanges();
        
        // delete all related changes
        for (RepositoryChange change : repositoryChanges) {
            if (change != null) {
                change.delete();
            }
        }
        
        setDeleted(true);
    }

    /**
     * Comparator for this class by change date.
     */
    public static class ChangeDateComparator implements Comparator<RepositoryChangeSet> {
        public int compare(RepositoryChangeSet cs1, RepositoryChangeSet cs2) {
            // Ascending by date, which is the opposite of the date order used by compareTo.
            return cs1.getChangeDate().compareTo(cs2.getChangeDate());
        }
    }
}
