package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents an instance out a build of a codestation project.
 */
public class CodestationBuildLife 
extends AbstractPersistent 
implements CodestationCompatableBuildLife, LifecycleDelete, LifecycleStoreRestore {
    static private final long serialVersionUID = 4272406632845321197L;

    /**
     * The project is held as a transient object plus a Handle. The Handle is what gets persisted.
     * The object is rebuilt from it on first use by getProject.
     */
    private transient CodestationProject project = null;
    protected Handle projectHandle = null;
    
    private transient User user = null;
    protected Handle userHandle = null;
    
    private String stamp = "";
    
    private Date startDate = null;
    
    /**
     * This list is loaded lazily.
     */
    protected PersistentList<CodestationBuildLifeStatus> statusList = null;
    
    protected PersistentList<Property> properties = new PersistentArrayList<Property>(); 
    
    private static final Logger log = Logger.getLogger(CodestationBuildLife.class);
    
    /**
     * Copies the project, user and stamp only. The copy gets a fresh start date and starts with no
     * properties and no statuses.
     */
    public CodestationBuildLife(CodestationBuildLife bl) {
        super();
        
        // setUser checks that the project field is already set, so the project must be assigned
        // before the user.
        this.setProject((CodestationProject) bl.getCodestationProject());
        this.setUser(bl.getUser());
        // The start date is the moment of construction, not the moment of storage.
        this.setStartDate(new Date());
        this.setStamp(bl.getStamp());
    }
    
    /**
     * New CodestationBuildLife for the given project and user.
     * @param proj
     * @param user
     */
    public CodestationBuildLife(CodestationProject proj, User user) {
        super();
        
        // The project must be set first, because setUser checks the project field.
        this.setProject(proj);
        this.setUser(user);
        
        this.setStartDate(new Date());
    }
    
    /**
     * Only for the factory.
     * 
     * @param isNew whether this is a new object.
     */
    protected CodestationBuildLife(boolean isNew) {
        // Leaves project, user and start date unset; the persistence layer fills the fields.
        super(isNew);
    }
    
    /** 
     * This method is only for the factory
     * 
     * @param user
     */
    protected void setUser(User user) {
        Check.nonNull(project, "user");
        
        // Compares against getUser(), which dereferences the handle, so setting an equal user does
        // not mark the object dirty.
        if (!ObjectUtil.isEqual(this.getUser(), user)) {
            setDirty();
            
            // The handle and the cached object are updated together, so getUser never resolves a
            // stale handle.
            this.userHandle = Handle.valueOf(user);
            this.user = user;
        }
    }
    
    public User getUser() {
        // Resolves the handle once and caches the result. With no handle this returns null.
        if (this.user == null && this.userHandle != null) {
            this.user = (User) this.userHandle.dereference();
        }
        
        return this.user;
    }
    
    /** 
     * This method is only for the factory
     * 
     * @param project
     */
    protected void setProject(CodestationProject project) {
        Check.nonNull(project, "project");
        
        // Goes through getProject() so an unresolved handle is compared as the real project, and
        // setting the same project leaves the object clean.
        if (!ObjectUtil.isEqual(this.getProject(), project)) {
            setDirty();
            
            this.projectHandle = Handle.valueOf(project);
            this.project = project;
        }
    }
    
    public CodestationProject getProject() {
        if (this.project == null && this.projectHandle != null) {
            this.project = (CodestationProject) this.projectHandle.dereference();
        }
        
        return this.project;
    }
    
    /**
     * Adds the property.
     * 
     * @param property property.
     */
    public synchronized void addProperty(Property property) {
        // Names that are null, empty or only whitespace are rejected.
        if (property.getName() == null || property.getName().trim().length() == 0) {
            throw new IllegalArgumentException("A Build Life Property without a name can not be added.");
        }
        
        // Adding a property equal to one already present does nothing. A different property with a
        // name already in use throws.
        if (!properties.contains(property)) {
            // There cannot be more than one property with a given name.
            if (this.getProperty(property.getName()) != null) {
                throw new IllegalArgumentException("A property with that name"
                + " already exists in this project.");
            }
            
            this.setDirty();
            
            // The owner is set before the property joins the list.
            property.setOwner(this);
            properties.add(property);
            // Re-sorting after every add keeps the list in Property's natural order.
            // getPropertyArray and getProperties return that order.
            Collections.sort(this.properties);
        }
    }
    
    /**
     * Removes the property with the same name as the given property.
     * 
     * @param property the property
     */
    public synchronized void removeProperty(Property property) {
        // Matches by name, not identity, and removes only the first match; addProperty keeps names
        // unique. If nothing matches, the list and dirty flag are untouched.
        for (int i = 0; i < properties.size(); i++) {
            Property prop = properties.get(i);
            
            if (property.getName().equals(prop.getName())) {
                this.setDirty();
                
                properties.remove(i);
                break;
            }
        }
    }
    
    /** 
     * Returns the value for the property with the given name. This is a conveience method
     * for if you just need to know the value and don't really care about the name nor description.
     * Avoid multiple iteration of the properties by using this in a loop. 
     * 
     * @param propertyName
     * @return null if this property doesn't exist.
     */
    public synchronized String getPropertyValue(String propertyName) {
        String result = null;
        
        // Each call scans all properties linearly.
        Property prop = getProperty(propertyName);
        if (prop != null) {
            result = prop.getValue();
        }
        
        return result;
    }
    
    /** 
     * Returns the Property with the given name.  Avoid multiple iteration of the properties but 
     * calling getPropertyArray instead and iterating over the collection. 
     * 
     * @param propertyName
     * @return null if this property doesn't exist.
     */
    public synchronized Property getProperty(String propertyName) {
        // Scans a snapshot array, so the loop never reads the live list while it changes.
        Property[] propertyArray = getPropertyArray();
        Property result = null;
        
        for (Property element : propertyArray) {
            if (propertyName.equals(element.getName())) {
                result = element;
                break;
            }
        }
        
        return result;
    }
    
    /** 
     * Returns an unmodifiableCollection of this build life's properties.
     * 
     * @return the properties.
     */
    public synchronized Collection<Property> getProperties() {
        // A read-only view, not a copy. Later adds and removes show through it.
        return Collections.unmodifiableCollection(properties);
    }
    
    /**
     * @return Returns an array of the properties
     */
    public synchronized Property[] getPropertyArray() {
        // A snapshot; later changes to the list do not affect the returned array.
        Property[] result = new Property[properties.size()];
        properties.toArray(result);
        return result;
    }
    
    /**
     * Initializes and populates the statusArray.  Does nothing if it has already been initialized.
     * 
     * @throws PersistenceRuntimeException if there is an issue restoring the statusArray.
     */
    protected void initStatusArray() {
        if (statusList == null) {
            // An unsaved build life has no stored statuses, so it starts with an empty list
            // without a query. A stored one loads its statuses once, on first access.
            if (this.isNew()) {
                statusList = new PersistentArrayList<CodestationBuildLifeStatus>();
            }
            else {
                try {
                    CodestationBuildLifeStatus[] array = null;
                    array = CodestationBuildLifeFactory.getInstance().lazyRestoreStatusArrayForBuildLife(this);
                    statusList = new PersistentArrayList<CodestationBuildLifeStatus>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    // Wrapped unchecked so the status getters and mutators need not declare
                    // PersistenceException.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    /**
     * Adds the status.
     * 
     * @param status the new status.
     * @param user the user assigning the status.
     */
    public void addStatus(Status status, User user) {
        // Stored statuses must be loaded before adding. Otherwise the lazy load would later
        // replace the list and drop the new status.
        this.initStatusArray();
        
        setDirty();
        
        CodestationBuildLifeStatus result = new CodestationBuildLifeStatus(status, user);
        statusList.add(result);
    }
    
    /**
     * Adds the status.
     * 
     * @param status the new status.
     */
    public void addStatus(CodestationBuildLifeStatus status) {
        // Loads stored statuses first for the same reason as the other addStatus.
        this.initStatusArray();
        
        setDirty();
        
        statusList.add(status);
    }
    
    /**
     * Remove this status from the build life.
     * 
     * @param status the status to remove
     */
    public void removeStatus(CodestationBuildLifeStatus status) {
        this.initStatusArray();
        
        // Marks the object dirty only when a status was actually removed, as decided by the
        // status's equals.
        if (statusList.remove(status)) {
            setDirty();
        }
    }
    
    /**
     * @return an array of the status on this CodestationBuildLife.
     */
    public CodestationBuildLifeStatus[] getStatusArray() {
        this.initStatusArray();
        
        CodestationBuildLifeStatus[] result = new CodestationBuildLifeStatus[statusList.size()];
        statusList.toArray(result);
        return result;
    }
    
    /**
     * @return the latest CodestationBuildLifeStatus off the list of status
     */
    public CodestationBuildLifeStatus getLatestStatus() {
        // Picks the status with the greatest dateAssigned. On equal dates the earlier array entry
        // wins. Returns null when there are no statuses.
        CodestationBuildLifeStatus[] statusArray = getStatusArray();
        CodestationBuildLifeStatus latest = null;
        
        for (CodestationBuildLifeStatus element : statusArray) {
            if (latest == null || element.getDateAssigned().after(latest.getDateAssigned())) {
                latest = element;
            }
        }
        
        return latest;
    }
    
    /** 
     * Get all statuses that are new than startDate
     * 
     * @param startDate
     * @return
     */
    public CodestationBuildLifeStatus[] getLatestStatuses(Date startDate) {
        CodestationBuildLifeStatus[] statusArray = getStatusArray();
        List<CodestationBuildLifeStatus> resultList = new ArrayList<CodestationBuildLifeStatus>();
        
        for (CodestationBuildLifeStatus element : statusArray) {
            // The comparison is strict, so a status assigned exactly at startDate is excluded.
            // Null entries are skipped.
            if (element != null && element.getDateAssigned().after(startDate)) {
                resultList.add(element);
            }
        }
        
        CodestationBuildLifeStatus[] resultArray = new CodestationBuildLifeStatus[resultList.size()];
        resultList.toArray(resultArray);
        
        return resultArray;
    }

    /** 
     * set the stamp for this BuildLife
     * 
     * @param stamp
     */
    public void setStamp(String stamp) {
        // Null-aware comparison; only a real change marks the object dirty.
        if (!ObjectUtil.isEqual(this.stamp, stamp)) {
            setDirty();
            
            this.stamp = stamp;
        }
    }
    
    /** 
     * Get the stamp for this buildlife
     * 
     * @return the stamp
     */
    public String getStamp() {
        return stamp;
    }
    
    /**
     * Overridden to check for dependents.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        try {
            // Deletion is refused while any build life still lists this one as a dependency.
            Handle[] usedIn = BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(
                    Handle.valueOf(this));
            if (usedIn.length > 0) {
                StringBuilder message = new StringBuilder();
                message.append("This BuildLife (").append(this.getId());
                message.append(") could not be deleted. It is in use by buildlife");
                message.append((usedIn.length > 1 ? "s" : ""));
                message.append(": ");
                
                // At most ten ids are listed. For example, twelve dependents give ten ids followed
                // by "...", and a single dependent uses "buildlife" with no "s".
                for (int i = 0; i < Math.min(usedIn.length, 10); i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(String.valueOf(usedIn[i].getId()));
                }
                
                if (usedIn.length > 10) {
                    message.append("...");
                }
                
                throw new UnableToDeleteException(message.toString()); 
            }
            
            // Reached only when nothing depends on this build life.
            super.delete();
        }
        catch (UnableToDeleteException e) {
            // Rethrown as is, so the refusal is not wrapped by the general handler below. Every
            // other failure becomes a PersistenceRuntimeException.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#preDelete()
     */
    public void preDelete() {
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#postDelete()
     */
    public void postDelete() {
        try {
            // A failure deleting the stored files is logged, not thrown, so the index entry is
            // still removed.
            CodestationRepositoryFileHelper.getInstance().deleteBuildLifeFiles(this);
        }
        catch (Exception e) {
            log.error("An error was encountered while deleting build life artifacts.", e);
        }
        
        // Index removal runs only when the index service is enabled. Exceptions from it are not
        // caught here.
        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = 
                CodestationIndexService.getInstance();
            
            indexService.deleteBuildLife(this);
        }
    }
    
    public CodestationCompatableProject getCodestationProject() {
        return getProject();
    }

    public Date getStartDate() {
        // Returns a clone, so callers cannot change the stored start date.
        return startDate == null ? null : (Date) startDate.clone();
    }
    
    private void setStartDate(Date date) {
        // Stores a clone, so later changes to the caller's Date have no effect.
        this.startDate = (date == null ? null : (Date) date.clone());
    }

    public String getLatestStatusName() {
        String latestStatusName = null;
        
        // Returns null when the build life has no statuses.
        if (getLatestStatus() != null) {
            latestStatusName = getLatestStatus().getStatus().getName();
        }
        
        return latestStatusName;
    }
    
    public String getLatestStampValue() {
        return getStamp();
    }

    public CodestationCompatableBuildLife[] getDependencyBuildLifeArray() {
        // This build life type never reports dependencies.
        return new CodestationCompatableBuildLife[0];
    }
    
    public CodestationCompatableBuildLife getPrevBuildLife() {
        try {
            // The persistence failure is wrapped so the interface method stays unchecked.
            return CodestationBuildLifeFactory.getInstance().
                    restorePreviousBuildLifeForProject(this);
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    public CodestationCompatableBuildLife getNextBuildLife() {
        try {
            return CodestationBuildLifeFactory.getInstance().
                    restoreNextBuildLifeForProject(this);
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * AntHill build lives sort after this one; other codestation build lives are ordered by start date.
     */
    public int compareTo(CodestationCompatableBuildLife obj) {
        int result = 0;

        // Returning 1 places this build life after any BuildLife. Types matched by neither branch
        // compare as equal (0).
        if (obj instanceof BuildLife) {
            result = 1;
        }
        else if (obj instanceof CodestationBuildLife) {
            // Two codestation build lives are ordered by start date, earliest first.
            result = getStartDate().compareTo(((CodestationBuildLife) obj).getStartDate());
        }

        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#preStore()
     */
    public void preStore() {
    }
    
    /**
     * Stores properties of the build life that should be indexed.
     *
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postStore()
     */
    public void postStore() {
        // Indexing errors are logged and swallowed, so a failed index update never fails the
        // store.
        if (CodestationIndexService.isEnabled()) {
            try {
                CodestationIndexService indexService = 
                    CodestationIndexService.getInstance();

                indexService.indexBuildLife(this);
            }
            catch (Exception e) {
                log.error("Error indexing codestation buildlife: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    public void postRestore() {
    }
}
