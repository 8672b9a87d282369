/*
 * Holds the settings for delivering one artifact set: which set to deliver and four flags
 * (override, owner, group, permissions). The set is kept two ways, as a live object that is not
 * serialized and as a persistent Handle, and getArtifactSet rebuilds the object from the Handle
 * when needed. If neither resolves, the set is looked up by configName in the project. The project
 * is reached through the owner, which may be a BuildProfile or a StepConfig.
 */
package com.torrotix.anthill3.domain.publisher.artifact;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.step.StepConfig;

/**
 * A publisher that delivers an artifact set.
 *
 */
public class ArtifactDeliver extends Publisher {
    /**
     * SVUID
     */
    private static final long serialVersionUID = 2788185094828262794L;
    public static final String PATTERN_DELIMITERS = "\r\n;,";
    
    
    /**
     * Transient, so it is lost on serialization; getArtifactSet rebuilds it from setHandle on
     * first use.
     */
    private transient ArtifactSet set = null;
    /**
     * Persistent reference to the set; each setter keeps it consistent with the cached object.
     */
    protected Handle setHandle = null;
    /**
     * Fallback set name, used for a project lookup only when neither the cached set nor the handle
     * resolves.
     */
    protected String configName = null;
    
    protected boolean override = false;
    
    protected boolean includeOwner = false;
    protected boolean includeGroup = false;
    protected boolean includePermissions = false;

    /**
     * Constructor
     */
    public ArtifactDeliver() {
        super();
    }
    
    /**
     * Stores the object and builds a matching Handle from it; passing null clears both.
     */
    public void setArtifactSet(ArtifactSet set) {
        setDirty();
        this.set = set;
        this.setHandle = (set == null ? null : new Handle(set));
    }
    
    /**
     * Drops the cached object so the next getArtifactSet dereferences this handle; keeping it
     * would return the old set.
     */
    public void setArtifactSet(Handle setHandle) {
        setDirty();
        this.setHandle = setHandle;
        this.set = null;
    }
    
    public void setOverride(boolean override) {
        this.override = override;
    }
    
    public void setIncludeOwner(boolean includeOwner) {
        this.includeOwner = includeOwner;
    }
    
    public void setIncludeGroup(boolean includeGroup) {
        this.includeGroup = includeGroup;
    }
    
    public void setIncludePermissions(boolean includePermissions) {
        this.includePermissions = includePermissions;
    }
    
    public boolean isIncludePermissions() {
        return this.includePermissions;
    }
    public boolean isIncludeGroup() {
        return this.includeGroup;
    }
    public boolean isIncludeOwner() {
        return this.includeOwner;
    }
    
    public boolean isOverride() {
        return this.override;
    }
    
    /**
     * Resolves in order: cached object, then the dereferenced handle, then a project lookup by
     * configName, which also refreshes the handle. If the handle dereferences to null, the lookup
     * is still tried; the result is null when all three fail.
     */
    public ArtifactSet getArtifactSet() {
        if ((set == null) && (setHandle != null)) {
            set = (ArtifactSet)setHandle.dereference();
        }
        
        if ((set == null) && (configName != null) && (getProject() != null)) {
            set = getProject().getArtifactSet(configName);
            setHandle = (set == null ? null : new Handle(set));
        }
        
        return set;
    }

    /**
     * Does not dereference; it only looks the set up by name when no handle exists yet, and then
     * caches both the set and a new handle.
     */
    public Handle getArtifactSetHandle() {
        if ((setHandle == null) && (configName != null) && (getProject() != null)) {
            set = getProject().getArtifactSet(configName);
            setHandle = (set == null ? null : new Handle(set));
        }

        return this.setHandle;
    }
    
    /**
     * Any other owner type gives null, and so does a null owner, since instanceof is false for
     * null.
     */
    public Project getProject() {
        Project project = null;
        if (this.getOwner() instanceof BuildProfile) {
            BuildProfile owner = (BuildProfile) this.getOwner();
            project = owner.getProject();
        } else if (this.getOwner() instanceof StepConfig) {
            StepConfig owner = (StepConfig) this.getOwner();
            // A StepConfig owner reaches its project through its job config.
            project = owner.getJobConfig().getProject();
        }
        return project;
    }
    
    @Override
    public String toString() {
        // With project "p" and set "s" this builds "ArtifactDeliver [Project: pSetName: s]".
        StringBuilder result = new StringBuilder("ArtifactDeliver [");
        
        Project project = getProject();
        if (project != null) {
            result.append("Project: " + project.getName());
        } else {
            result.append("Project:  null");
        }
        
        // Calling getArtifactSet here may dereference the handle or run the project lookup as a
        // side effect.
        if (this.getArtifactSet() != null) {
            result.append("SetName: " + String.valueOf(this.getArtifactSet().getName()));
        } else {
            result.append("SetName: null");
        }

        result.append("]");
        return result.toString();
    }

    public void preStore() {
    }

    public void postRestore() {
    }

    @Override
    public Publisher duplicate() {
        // The copy receives the resolved set object, so it gets its own new Handle; if the set
        // can't be resolved, the copy has none.
        ArtifactDeliver result = new ArtifactDeliver();
        
        result.setName(getName());
        result.setDescription(getDescription());
        result.setArtifactSet(getArtifactSet());
        result.setOverride(isOverride());
        result.setIncludeGroup(isIncludeGroup());
        result.setIncludeOwner(isIncludeOwner());
        result.setIncludePermissions(isIncludePermissions());

        return result;
    }
}
