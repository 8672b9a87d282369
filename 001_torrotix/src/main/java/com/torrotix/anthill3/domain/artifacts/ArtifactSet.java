/*
 * Holds a named artifact set that belongs to an ArtifactSetGroup and keeps a linked security
 * Resource in step with it when the server settings turn on secure artifact sets. The group link
 * is kept as a Handle plus a lazily dereferenced cached object, and the two setters keep them
 * consistent. store() creates the Resource the first time a new set is stored, while setName()
 * renames that Resource for sets that are already persisted. delete() is refused while a build
 * profile or a dependency plan still uses the set.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlanFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.commons.util.ObjectUtil;

import org.apache.commons.lang3.StringUtils;

public class ArtifactSet
        extends AbstractPersistent
        implements CodestationCompatableArtifactSet, Named {
    private static final long serialVersionUID = 2788185094828262794L;
    
    public static final String SEC_PERM_READ = "read";
    public static final String SEC_PERM_SECURITY = "security";

    /**
     * Transient cache of the group; it is rebuilt from artifactSetGroupHandle on demand, so the
     * handle is the value that must stay correct.
     */
    private transient ArtifactSetGroup artifactSetGroup = null;
    protected Handle artifactSetGroupHandle = null;
    protected String name = null;
    protected String description = null;
    
    /**
     * Guards store() so that repeated calls on the same instance create the security Resource at
     * most once.
     */
    private boolean isStored;
    
    public ArtifactSet() {
        super();
        this.isStored = false;
    }

    public ArtifactSet(boolean isNew) {
        super(isNew);
        this.isStored = false;
    }

    public void setName(String name) {
        // StringUtils.equals is null-safe, so setting the same name (including null to null)
        // neither marks the set dirty nor touches the Resource.
        if (!StringUtils.equals(this.name, name)) {
            setDirty();
            this.name = name;
            updateResourceName();
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
    
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * @param artifactSetGroupHandle The ArtifactSetGroup to set.
     */
    public void setArtifactSetGroup(Handle artifactSetGroupHandle) {
        // Clearing the cached group forces getArtifactSetGroup() to dereference the new handle
        // instead of returning the old object.
        if (!ObjectUtil.isEqual(this.artifactSetGroupHandle, artifactSetGroupHandle)) {
            setDirty();
            this.artifactSetGroupHandle = artifactSetGroupHandle;
            this.artifactSetGroup = null;
        }
    }

    /**
     * @param artifactSetGroup The ArtifactSetGroup to set.
     */
    public void setArtifactSetGroup(ArtifactSetGroup artifactSetGroup) {
        Handle artifactSetGroupHandle = Handle.valueOf(artifactSetGroup);
        // Handles are compared rather than objects, so passing a different instance whose handle
        // is equal leaves the existing cached group in place.
        if (!ObjectUtil.isEqual(this.artifactSetGroupHandle, artifactSetGroupHandle)) {
            setDirty();
            this.artifactSetGroup = artifactSetGroup;
            this.artifactSetGroupHandle = artifactSetGroupHandle;
        }
    }

    /**
     * @return Returns the ArtifactSetGroup.
     */
    public ArtifactSetGroup getArtifactSetGroup() {
        if (this.artifactSetGroup == null && this.artifactSetGroupHandle != null) {
            // Lazy load: the group is resolved only on first access after a handle-only set or a
            // fresh restore.
            this.artifactSetGroup = (ArtifactSetGroup) this.artifactSetGroupHandle.dereference();
        }
        return this.artifactSetGroup;
    }
    
    /**
     * return true if this ArtifactSet is being used in a build profile or as an artifact dependency
     * 
     * @return true if in use
     */
    public boolean isInUse() throws PersistenceException {
        // The build-profile check runs first, and the dependency-plan query runs only when no
        // build profile uses the set.
        if (BuildProfileFactory.getInstance().isArtifactSetInUseByBuildProfile(this)) {
            return true;
        } 
        else if (PersistentDependencyPlanFactory.getInstance().isArtifactSetInUseByDependency(this)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Delete this object.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        try {
            // Checked before super.delete(), so a set that is in use is never removed; lookup
            // failures become an unchecked PersistenceRuntimeException because delete() declares
            // only UnableToDeleteException.
            if (isInUse()) {
                throw new UnableToDeleteException(
                    "Unable to delete the artifact set because it is in use.");
            }
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        super.delete();
    }

    private void updateResourceName() {
        // New sets get their resource created in store()
        if (!isNew()) {
            try {
                ServerSettings serverSettings = ServerSettingsFactory.getInstance().restore();
                if (serverSettings.isSecureArtifactSets()) {
                    Resource resource = ResourceFactory.getInstance().restoreForPersistent(this);
                    // A null Resource (for example, one created while secure artifact sets were
                    // off) is skipped rather than created here.
                    if (resource != null) {
                        resource.setName(this.name);
                        resource.store();
                    }
                }
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    @Override
    public void store() {
        super.store();
        
        // The persistent state is saved first, and the Resource is then created only on the first
        // store of a set that isNew() still reports as new.
        if (!this.isStored && isNew()) {
            this.isStored = true;
            try {
                ServerSettings serverSettings = ServerSettingsFactory.getInstance().restore();
                if (serverSettings.isSecureArtifactSets()) {
                    // The resource type is restored by a fixed id, and the new Resource is named
                    // after the set and points back to it through a Handle.
                    ResourceType resourceType = ResourceTypeFactory.getInstance().restore
                        (16L);
                    Resource resource = new Resource(true, getName(), resourceType,
                                                     new Handle(this));
                    resource.store();
                }
            }  
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
}
