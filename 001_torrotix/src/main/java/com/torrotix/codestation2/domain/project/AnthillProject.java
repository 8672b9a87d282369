/*
 * Adapts an existing build profile to the Codestation project interface, so code written for
 * Codestation projects can treat the profile like one. It holds the profile's handle plus a
 * transient cached profile, and getBuildProfile dereferences the handle on first use, including
 * after deserialization when the transient field is empty. Every other accessor goes through
 * getBuildProfile, reading names, ids, lifecycle model, status group, artifact sets and
 * dependencies from the profile or its project. When no profile resolves, they fall back to
 * placeholder text, null, empty arrays or FAIL. Equality and hashing rest on the handle, and store
 * is refused.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.IdentityWrapper;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.commons.util.StringUtil;

/**
 * A pass-through to existing AnthillProjects (build profiles in anthill speak)
 * 
 */
public class AnthillProject extends AbstractPersistent
        implements CodestationCompatableProject, WithAnthillDependencies, WithLifeCycleModel {
    /**
     * Serialization ID
     */
    private static final long serialVersionUID = 6879665222062226704L;
    
    /**
     * Creates and returns a new AnthillProject for the specified BuildProfile
     */
    public static AnthillProject createAnthillProject(BuildProfile profile) {
        return new AnthillProject(profile);
    }
    
    /**
     * Creates and returns a new AnthillProject for the specified BuildProfile
     */
    public static AnthillProject createAnthillProject(Handle profileHandle) {
        // Unlike the profile overload, this keeps only the handle; the profile is loaded later, on
        // first access through getBuildProfile.
        return new AnthillProject(profileHandle);
    }
    
    /**
     * The profile that we refer to
     */
    private transient BuildProfile profile = null;
    
    /**
     * The handle of the referenced BuildProfile
     */
    private Handle profileHandle = null;

    AnthillProject(BuildProfile profile, boolean isNew) {
        // Passes the new-object flag on to the persistent base class; the public constructors use
        // its default constructor instead.
        super(isNew);
        if (profile == null) {
            throw new IllegalArgumentException("Anthill Project must reference a build profile");
        }
        this.profile = profile;
        // Keeps the handle alongside the object because only the handle survives serialization,
        // and it is what equals and hashCode compare.
        this.profileHandle = Handle.valueOf(profile);
    }

    public AnthillProject(BuildProfile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("Anthill Project must reference a build profile");
        }
        this.profile = profile;
        this.profileHandle = Handle.valueOf(profile);
    }

    public AnthillProject(Handle profileHandle) {
        if (profileHandle == null
                || !BuildProfile.class.isAssignableFrom(profileHandle.getTargetClass())) {
            throw new IllegalArgumentException("Anthill Project must reference a build profile");
        }
        
        // The profile stays unloaded until getBuildProfile dereferences the handle.
        this.profile = null;
        this.profileHandle = profileHandle;
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getProjectId()
     */
    public Long getProjectId() {
        Long projectId = null;
        BuildProfile buildProfile = getBuildProfile();
        if (buildProfile != null) {
            // The project id comes from the profile's owning project handle, not from the profile
            // itself, and stays null when either of them is missing.
            NamedHandle namedHandle = buildProfile.getProjectNamedHandle();
            if (namedHandle != null) {
                projectId = namedHandle.getId();
            }
        }
        return projectId;
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getProjectName()
     */
    public String getProjectName() {
        // Each placeholder marks how far the lookup got: no profile at all, a profile without a
        // project handle, or a handle without a name.
        String name = "(no profile)";
        BuildProfile buildProfile = getBuildProfile();
        if (buildProfile != null) {
            name = "(no handle)";
            NamedHandle namedHandle = buildProfile.getProjectNamedHandle();
            if (namedHandle != null) {
                name = namedHandle.getName();
                if (name == null) {
                    name = "(no name)";
                }
            }
        }
        return name;
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getWorkflowId()
     */
    public Long getWorkflowId() {
        Long id = null;
        BuildProfile buildProfile = getBuildProfile();
        if (buildProfile != null) {
            id = buildProfile.getWorkflowNamedHandle().getId();
        }
        return id;
    }

    /**
     * @return the name of the build profile, or a placeholder text if it is missing
     */
    public String getBuildProfileName() {
        String name = "(no profile)";
        BuildProfile buildProfile = getBuildProfile();
        if (buildProfile != null) {
            name = buildProfile.getName();
            if (name == null) {
                name = "(no name)";
            }
        }
        return name;
    }
    
    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getName()
     */
    public String getName() {
        BuildProfile buildProfile = getBuildProfile();
        // Uses the profile's combined project and workflow name; compareTo orders projects by this
        // value.
        return (buildProfile == null) ? "(no profile)" : buildProfile.getProjectAndWorkflowName();
    }
    
    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getDescription()
     */
    public String getDescription() {
        String description = null;
        if (getBuildProfile() != null) {
            description = getBuildProfile().getDescription();
        }
        return description;
    }

    /**
     * @return The build profile associated with this project.
     */
    public BuildProfile getBuildProfile() {
        // Lazy load: the transient field is empty after construction from a handle or after
        // deserialization, so the handle is dereferenced once and the result is cached for later
        // calls.
        if (this.profile == null && this.profileHandle != null) {
            this.profile = (BuildProfile) profileHandle.dereference();
        }
        return this.profile;
    }
    
    /**
     * @return The current lifecycle model for this project
     */
    public LifeCycleModel getLifeCycleModel() {
        LifeCycleModel lcm = null;
        if (getBuildProfile() != null) {
            // The lifecycle model, status group and artifact set group all come from the profile's
            // project, so every profile of one project reports the same ones.
            lcm = getBuildProfile().getProject().getLifeCycleModel();
        }
        return lcm;
    }
    
    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getStatusGroup()
     */
    public StatusGroup getStatusGroup() {
        StatusGroup result = null;
        if (getBuildProfile() != null) {
            result = getBuildProfile().getProject().getStatusGroup();
        }
        return result;
    }
    
    /**
     * @return the artifact set group of the profile's project
     */
    public ArtifactSetGroup getArtifactSetGroup() {
        BuildProfile buildProfile = getBuildProfile();
        return (buildProfile == null) ? null : buildProfile.getProject().getArtifactSetGroup();
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getArtifactSetArray()
     */
    public CodestationCompatableArtifactSet[] getArtifactSetArray() {
        // An absent artifact set group yields an empty array rather than null, so callers can loop
        // without a null check.
        return (getArtifactSetGroup() == null) ? new CodestationCompatableArtifactSet[0]
            : getArtifactSetGroup().getArtifactSetArray();
    }

	/**
	 * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getArtifactSet(java.lang.Long)
	 */
	public CodestationCompatableArtifactSet getArtifactSet(Long id) {
		return getArtifactSetGroup() == null ? null : getArtifactSetGroup().getArtifactSet(id);
	}
	
	/**
	 * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getArtifactSet(java.lang.String)
	 */
	public CodestationCompatableArtifactSet getArtifactSet(String name) {
		return getArtifactSetGroup() == null ? null : getArtifactSetGroup().getArtifactSet(name);
	}
	
    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getDependencyArray()
     */
    public Dependency[] getDependencyArray() {
        if (getBuildProfile() != null) {
            return getBuildProfile().getDependencyArray();
        }
        else {
            // With no profile there are no dependencies, and an empty array keeps callers' loops
            // valid.
            return new Dependency[0];
        }
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getDependencyConflictStrategy()
     */
    public BuildProfile.ConflictStratEnum getDependencyConflictStrategy() {
        // FAIL is the strategy reported when no profile resolves.
        return (getBuildProfile() == null)
            ? BuildProfile.ConflictStratEnum.FAIL : getBuildProfile().getDependencyConflictStrategy();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getWrapper()
     */
    public IdentityWrapper getWrapper() {
        IdentityWrapper wrapper = null;
        if (getBuildProfile() != null) {
            // The wrapper and the id are the profile's own, so this object shares the profile's
            // persistent identity.
            wrapper = getBuildProfile().getWrapper();
        }
        return wrapper;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getId()
     */
    public Long getId() {
        Long id = null;
        if (getBuildProfile() != null) {
            id = getBuildProfile().getId();
        }
        return id;
    }

    /**
     * @see com.torrotix.persistence.Persistent#store()
     */
    public void store() {
        // This object is not persisted itself; changes have to be made on the build profile.
        throw new UnsupportedOperationException();
    }
    
    /**
     * @return true
     */
    public boolean isAnthillProject() {
        return true;
    }
    
    /**
     * @return false
     */
    public boolean isCodestationProject() {
        return false;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(CodestationCompatableProject o) {
        // Orders projects by getName without regard to case.
        return StringUtil.compareIgnoreCase(getName(), o.getName());
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Requires exactly the same class, so an instance of a subclass is never equal to this
        // one.
        if (o == null || !this.getClass().equals(o.getClass())) {
            return false;
        }
        AnthillProject ahp = (AnthillProject) o;
        // Two projects are equal when their profile handles are equal, whether or not either
        // profile has been loaded yet.
        return this.profileHandle.equals(ahp.profileHandle);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Adds the handle hash to seven times itself, which gives eight times the handle hash; a
        // handle hash of 3 gives 3 + 21 = 24. It depends only on the handle, matching equals.
        int result = profileHandle.hashCode() + 7 * this.profileHandle.hashCode();
        return result;
    }
}
