/*
 * Holds a named life-cycle model that ties together a status group, a stamp style group, an
 * artifact set group, a cleanup config and an optional Maven artifact set. Each reference is kept
 * as a persistent Handle plus a transient cached object; getters fill the cache on first use by
 * dereferencing the handle, and setters replace both together. Mutators go through setDirty, which
 * asserts the life-cycle model admin permission before marking the object changed. store saves the
 * model and then stores any referenced objects that are still new. delete removes the model
 * together with whichever referenced objects are set. Before deleting a saved model, delete asks
 * the factory which projects and library jobs still use it.
 */
package com.torrotix.anthill3.domain.lifecycle;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.commons.util.ObjectUtil;

public class LifeCycleModel
extends AbstractPersistent
implements Named {
    private static final long serialVersionUID = 4272406632845321197L;
    
    public LifeCycleModel() {
        super();
    }
    
    /**
     * Constructor for LifeCycleModel.
     */
    protected LifeCycleModel(boolean isNew) {
        super(isNew);
    }
    
    String name;
    String description;
    
    /**
     * Handles are the stored form of each reference. The transient fields below only cache the
     * dereferenced objects, and Java serialization skips them.
     */
    Handle statusGroupHandle;
    Handle stampStyleGroupHandle;
    Handle artGroupHandle;
    Handle cleanupConfigHandle;
    Handle mavenArtifactSetHandle;

    private transient StatusGroup statusGroup;
    private transient StampStyleGroup stampStyleGroup;
    private transient ArtifactSetGroup artGroup;
    private transient CleanupConfig cleanupConfig;
    private transient ArtifactSet mavenArtifactSet;
    
    /**
     * Sets the name and renames the owned groups and cleanup config to match.
     */
    public void setName(String name) {
        // setDirty runs before anything is assigned, so a failed permission assertion leaves the
        // name and the owned objects untouched.
        setDirty();
        
        this.name = name;
        
        // Owned objects take derived names. For example, a model named Release gives Release
        // Status Group, Release Stamp Style Group, Release ArtifactSet Group and Release Cleanup.
        // Each getter may dereference its handle to reach the object it renames.
        if (getStatusGroup() != null) {
            getStatusGroup().setName(name + " Status Group");
        }
        
        if (getStampStyleGroup() != null) {
            getStampStyleGroup().setName(name + " Stamp Style Group");
        }
        
        if (getArtifactSetGroup() != null) {
            getArtifactSetGroup().setName(name + " ArtifactSet Group");
        }
        
        if (getCleanupConfig() != null) {
            getCleanupConfig().setName(name + " Cleanup");
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Named#getName()
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Sets the description.
     * @param description The description to set
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * Gets the description.
     * @return description
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Get the StatusGroup.
     * @return StatusGroup
     */
    public StatusGroup getStatusGroup() {
        // The handle is dereferenced only while the cache is empty. Later calls reuse the same
        // object until a setter or a handle setter resets it.
        if ((statusGroup == null) && (statusGroupHandle != null)) {
            statusGroup = (StatusGroup) statusGroupHandle.dereference();
        }
        
        return statusGroup;
    }
    
    /**
     * Sets the StatusGroup.
     * @param statusGroup The StatusGroup to set
     */
    public void setStatusGroup(StatusGroup statusGroup) {
        setDirty();
        this.statusGroup = statusGroup;
        // A null group clears the handle as well, so getStatusGroup returns null afterward instead
        // of dereferencing an old handle.
        this.statusGroupHandle = (statusGroup == null) ? null : new Handle(statusGroup);
        
        // The cleanup config depends on the status group. Clearing the group clears the config,
        // and switching to a group that the current config was not made for drops the config too.
        if (statusGroup == null) {
            setCleanupConfig(null);
        }
        else if (getCleanupConfig() != null) {
            // Verify the cleanup config is for the same status group
            if (!statusGroup.equals(getCleanupConfig().getStatusGroup())) {
                setCleanupConfig(null);
            }
        }
    }
    
    protected void setStatusGroupHandle(Handle statusGroupHandle) {
        setDirty();
        
        // Clearing the cached group makes the next getStatusGroup dereference the new handle. The
        // cleanup config is dropped unconditionally here, without comparing groups.
        this.statusGroup = null;
        this.statusGroupHandle = statusGroupHandle;
        
        setCleanupConfig(null);
    }
    
    /**
     * Gets the Stamp Style Group
     */
    public StampStyleGroup getStampStyleGroup() {
        if ((stampStyleGroup == null) && (stampStyleGroupHandle != null)) {
            stampStyleGroup = 
                (StampStyleGroup) stampStyleGroupHandle.dereference();
        }

        return this.stampStyleGroup;
    }
    
    /**
     * Sets the Stamp Style Group
     */
    public void setStampStyleGroup(StampStyleGroup stampStyleGroup) {
        setDirty();

        this.stampStyleGroup = stampStyleGroup;
        this.stampStyleGroupHandle = (stampStyleGroup == null) ? null : new Handle(stampStyleGroup);
    }
    
    protected void setStampStyleGroupHandle(Handle stampStyleGroupHandle) {
        setDirty();
        
        // Clearing the cache makes the next getStampStyleGroup call dereference the new handle
        // instead of returning the old object.
        this.stampStyleGroup = null;
        this.stampStyleGroupHandle = stampStyleGroupHandle;
    }
    
    /**
     * Gets the Artifact Set Group
     */
    public ArtifactSetGroup getArtifactSetGroup() {
        if ((artGroup == null) && (artGroupHandle != null)) {
            artGroup = (ArtifactSetGroup) artGroupHandle.dereference();
        }

        return this.artGroup;
    }
    
    public void setArtifactSetGroup(ArtifactSetGroup artGroup) {
        setDirty();

        this.artGroup = artGroup;
        this.artGroupHandle = (artGroup == null) ? null : new Handle(artGroup);
    }
    
    protected void setArtifactSetGroupHandle(Handle artGroupHandle) {
        setDirty();
        
        // As with the other handle setters, clearing the cache forces getArtifactSetGroup to
        // dereference the new handle on its next call.
        this.artGroup = null;
        this.artGroupHandle = artGroupHandle;
    }
    
    
    /**
     * @return cleanupConfig
     */
    public CleanupConfig getCleanupConfig() {
        if ((cleanupConfig == null) && (cleanupConfigHandle != null)) {
            cleanupConfig = (CleanupConfig) cleanupConfigHandle.dereference();
        }

        return cleanupConfig;
    }
    
    /**
     * @param cleanupConfig
     */
    public void setCleanupConfig(CleanupConfig cleanupConfig) {
        // A non-null config is accepted only when the model has a status group equal to the
        // config's own. With no status group, or a different one, the call is silently ignored:
        // neither the fields nor the dirty flag change. For example, with status group A, a config
        // for group B leaves the previous config in place.
        boolean validCleanup4StatusGroup = false;
        
        if (cleanupConfig == null) {
            // Null can be set for the cleanup config
            validCleanup4StatusGroup = true;
        }
        else {
            // Cleanup config can only be set for the same status group if there is a status group
            if (getStatusGroup() != null) {
                validCleanup4StatusGroup = getStatusGroup().equals(cleanupConfig.getStatusGroup());
            }
        }
        
        if (validCleanup4StatusGroup) {
            // setDirty is reached only for an accepted value, so a rejected config never triggers
            // the permission check.
            setDirty();
    
            this.cleanupConfig = cleanupConfig;
            this.cleanupConfigHandle = (cleanupConfig == null) ? null : new Handle(cleanupConfig);
        }
    }
    
    
    public String toString() {
        // Only id, version, name and description are listed, so printing a model never
        // dereferences any handle.
        String result = "LifeCycleModel {";
        
        result += "\n  id: " + getId();
        result += "\n  version: " + String.valueOf(getVer());
        result += "\n  name: " + name;
        result += "\n  description: " + description;
        result += "}";
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getMaterializedReferenceArray()
     */
    public Persistent[] getMaterializedReferenceArray() {
        // Collects whichever of the four referenced objects are present, skipping nulls. The
        // getters dereference any handle not yet resolved, so calling this loads those objects.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(getStatusGroup());
        helper.addIfNotNull(getStampStyleGroup());
        helper.addIfNotNull(getArtifactSetGroup());
        helper.addIfNotNull(getCleanupConfig());
        
        return helper.getArray();
    }
    
    /**
     * Throws a SecurityException if the user does not have the required system
     * permissions to create the object.
     */
    public void setDirty() {
        /**
         * permission check:
         *   LifeCycleModel Administrator @ null (Org check not needed)
         */
        Authority.getInstance().assertPermission(SystemFunction.LIFE_CYCLE_MODEL_ADMIN, "read");
        
        super.setDirty();
    }
    
    /**
     * Stores the object and any new objects directly referenced by it.
     *  
     */
    public void store() {
        // The model itself is stored first. Next the factory creates or renames its security
        // resource. Only then are referenced objects that are still new stored; already persisted
        // ones are not stored again here.
        super.store();
        
        LifeCycleModelFactory.getInstance().store(this);
        
        storeIfNew(getStatusGroup());
        storeIfNew(getStampStyleGroup());
        storeIfNew(getArtifactSetGroup());
        storeIfNew(getCleanupConfig());
    }
    
    /**
     * Null objects and objects that are no longer new are left alone.
     */
    private void storeIfNew(Persistent p) {
        if (p != null && p.isNew()) {
            p.store();
        }
    }

    private void deleteIfSet(Persistent p) {
        if (p != null) {
            p.delete();
        }
    }
    
    /**
     * Deletes the object together with its groups and cleanup config. For a
     * non-new object, checks life cycle model admin and write permission and
     * refuses if the model is still in use.
     */
    public void delete()
        throws UnableToDeleteException {
        // A new model skips the permission and usage checks. Its referenced objects are deleted
        // first, and the model is deleted last.
        if (isNew()) {
            deleteIfSet(getCleanupConfig());
            deleteIfSet(getStampStyleGroup());
            deleteIfSet(getStatusGroup());
            deleteIfSet(getArtifactSetGroup());

            super.delete();
        }
        else {
            try {
                
                // Both the life-cycle model admin system permission and write permission on this
                // particular model are required. If either is missing, delete throws
                // UnableToDeleteException with a security message.
                if (!Authority.getInstance().hasPermission(SystemFunction.LIFE_CYCLE_MODEL_ADMIN, "read")) {
                    throw new UnableToDeleteException(
                       "Security Exception: User not authorized to perform delete on this Life-Cycle Model");
                }
    
                if (!Authority.getInstance().hasPermission(this, "write")) {
                    throw new UnableToDeleteException(
                        "Security Exception: User not authorized to perform delete on this Life-Cycle Model");
                }
                
                StringBuilder message = new StringBuilder("This Life-Cycle Model (");
                message.append(getName());
                message.append(") can not be deleted, ");

                LifeCycleModelFactory lcmFactory = LifeCycleModelFactory.getInstance();
                // Three queries find the projects, Codestation projects and library jobs that
                // still reference this model. The project and Codestation queries return an empty
                // array when the model has no id.
                String[] projectNames = lcmFactory.getProjectNamesUsingLifeCycleModel(this);
                String[] csprojectNames = lcmFactory.getCSProjectNamesUsingLifeCycleModel(this);
                String[] libraryJobConfigNames = lcmFactory.getLibraryJobNamesUsingLifeCycleModel(this);
                
                boolean useByProjects = projectNames.length > 0;
                boolean useByCSProjects = csprojectNames.length > 0;
                boolean useByLibJobs = libraryJobConfigNames.length > 0;
                
                // Usages are reported in the order projects, library jobs, Codestation projects,
                // joined by ", and ". For example, projects P1 and P2 plus library job J give:
                // This Life-Cycle Model (Build) can not be deleted, it is in use by Project(s):
                // P1, P2, and it is in use by Library Job(s): J.
                if (useByProjects) {
                    message.append("it is in use by Project(s): ");
                    appendList(message, projectNames);
                }
                if (useByLibJobs) {
                    if (useByProjects) {
                        message.append(", and ");
                    }
                    message.append("it is in use by Library Job(s): ");
                    appendList(message, libraryJobConfigNames);
                }
                if (useByCSProjects) {
                    if (useByLibJobs || useByProjects) {
                        message.append(", and ");
                    }
                    message.append("it is in use by Codestation Projects Job(s): ");
                    appendList(message, csprojectNames);
                }
                
                
                // A single usage of any kind blocks the deletion, and in that case nothing is
                // deleted.
                if (useByProjects || useByLibJobs || useByCSProjects) {
                    throw new UnableToDeleteException(message.toString());
                }
                else {
                    // delete this object first, then the objects it referenced
                    super.delete();
                    deleteIfSet(getStampStyleGroup());
                    deleteIfSet(getCleanupConfig());
                    deleteIfSet(getStatusGroup());
                    deleteIfSet(getArtifactSetGroup());
                }
            }
            catch (PersistenceException e) {
                // Persistence failures from the usage queries are rethrown as an unchecked
                // exception, because delete declares only UnableToDeleteException.
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * Joins the names with ", ". For example, {A, B, C} appends A, B, C, and an empty array
     * appends nothing.
     */
    private void appendList(StringBuilder buffer, String[] list) {
        // First one
        if (list.length > 0) {
            buffer.append(list[0]);
        }
        // Rest prefixed with a comma
        for (int i = 1; i < list.length; i++) {
            buffer.append(", ");
            buffer.append(list[i]);
        }
    }
    
    public boolean isEligibleForMaven() {
        // True when an explicit Maven artifact set is referenced, or when the artifact set group
        // returns a set for the name maven.
        return getMavenArtifactSet() != null;
    }
    
    public ArtifactSet getMavenArtifactSet() {
        // With an explicit handle, the set is dereferenced once and then cached.
        if (mavenArtifactSet == null && mavenArtifactSetHandle != null) {
            mavenArtifactSet = (ArtifactSet) mavenArtifactSetHandle.dereference();
        }
    
        // Without an explicit handle, fall back to the group's "maven" artifact set
        if (mavenArtifactSetHandle == null && getArtifactSetGroup() != null) {
            // This fallback runs again on every call while no handle is set and overwrites the
            // cache. The result therefore follows whatever group the model currently has.
            mavenArtifactSet = getArtifactSetGroup().getArtifactSet("maven");
        }
        
        return mavenArtifactSet;
    }
    
    public void setMavenArtifactSet(ArtifactSet artifactSet) {
        // Handles are compared rather than objects, so the group-membership check and setDirty run
        // only when the reference actually changes. The cached object is replaced either way.
        Handle artifactSetHandle = Handle.valueOf(artifactSet);
        if (!ObjectUtil.isEqual(mavenArtifactSetHandle, artifactSetHandle)) {
            // A non-null set must belong to this model's artifact set group. Otherwise
            // IllegalArgumentException is thrown before the handle, the cache or the dirty flag
            // change.
            if (artifactSet != null && !ObjectUtil.isEqual(getArtifactSetGroup(), artifactSet.getArtifactSetGroup())) {
                throw new IllegalArgumentException("Maven artifact set must be from this life cycle model.");
            }
            
            mavenArtifactSetHandle = artifactSetHandle;
            setDirty();
        }
        mavenArtifactSet = artifactSet;
    }
}
