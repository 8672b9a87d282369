package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

/**
 * A single artifact set and directory of a dependency build life within a
 * persistent dependency plan, marked either to skip or to transfer.
 */
public class PersistentDependencyPlanArtifactResolve extends AbstractPersistentDependent {

    /** 'boiler plate' */
    private static final long serialVersionUID = 1L;

    /** build life */
    protected transient CodestationCompatableBuildLife life = null;

    /** handle to a build life */
    protected Handle lifeHandle = null;

    /** artifact set */
    protected transient ArtifactSet set = null;

    /** handle to an artifact set */
    protected Handle setHandle = null;

    /**
     * Null or empty means the root directory.
     */
    protected String directory = null;

    /** flag set when a dependency should not be used, even if it exists */
    protected boolean doSkip = false;

    /** flag set when the dependency should convey its dependencies */
    protected boolean transitive = false;

    /**
     * Main constructor
     *
     * @param life the build life for this resolve. Can be null
     * @param set the artifact set for this resolve
     * @param directory the plan's directory for this resolve. Can be null or
     * empty string if this refers to the root directory
     * @param doSkip true if this resolve should attempt to NOT use transfers
     * @param transitive true if this dependency configuration will provide
     * transitive dependencies
     */
    public PersistentDependencyPlanArtifactResolve(CodestationCompatableBuildLife life,
            ArtifactSet set, String directory, boolean doSkip, boolean transitive) {
        // Handles are built first because they are the persisted references. A life that is not
        // Persistent gets a null handle, so once the transient field is lost getLife returns null.
        this(life instanceof Persistent ? Handle.valueOf((Persistent) life) : null,
                Handle.valueOf(set), directory, doSkip, transitive);

        // The transient references are kept so the first access does not need to dereference the
        // handles.
        this.life = life;
        this.set = set;
        this.directory = directory;
        this.doSkip = doSkip;
        this.transitive = transitive;
    }

    /**
     * Alternate constructor defaulting to non-transitive dependencies.
     *
     * @param life the build life for this resolve. Can be null
     * @param set the artifact set for this resolve
     * @param directory the plan's directory for this resolve. Can be null or
     * empty string if this refers to the root directory
     * @param doSkip true if this resolve should attempt to NOT use transfers
     */
    public PersistentDependencyPlanArtifactResolve(CodestationCompatableBuildLife life,
            ArtifactSet set, String directory, boolean doSkip) {
        // Transitive defaults to false.
        this(life, set, directory, doSkip, false);
    }

    /**
     * Main constructor
     *
     * @param lifeHandle the build life handle for this resolve. Can be null
     * @param setHandle the artifact set handle for this resolve
     * @param directory the plan's directory for this resolve. Can be null or
     * empty string if this refers to the root directory
     * @param doSkip true if this resolve should attempt to NOT use transfers
     * @param transitive true if this dependency configuration will provide
     * transitive dependencies
     */
    protected PersistentDependencyPlanArtifactResolve(Handle lifeHandle, Handle setHandle,
            String directory, boolean doSkip, boolean transitive) {
        this.lifeHandle = lifeHandle;
        this.setHandle = setHandle;
        this.directory = directory;
        this.doSkip = doSkip;
        this.transitive = transitive;
    }

    /**
     * Get the configured life, dereferencing its handle if needed.
     *
     * @return the configured life. Can be null
     */
    public CodestationCompatableBuildLife getLife() {
        // Lazily dereferences the handle, for example after deserialization clears the transient
        // field, and caches the result.
        if (this.life == null && this.lifeHandle != null) {
            this.life = (CodestationCompatableBuildLife) this.lifeHandle.dereference();
        }

        return life;
    }

    /**
     * Get the configured artifact set
     *
     * @return the configured set
     */
    public ArtifactSet getSet() {
        // Same lazy dereference and caching as getLife, applied to the artifact set handle.
        if (this.set == null && this.setHandle != null) {
            this.set = (ArtifactSet) this.setHandle.dereference();
        }

        return set;
    }

    /**
     * Get the configured directory
     *
     * @return the directory (could be null or empty for root)
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Get the configured skip flag for this resolve
     *
     * @return true if this resolve represents a dependency that should not be used
     */
    public boolean isDoSkip() {
        return doSkip;
    }

    /**
     * Get the configured transitive flag for this resolve
     *
     * @return true if this dependency is to be used transitively
     */
    public boolean isTransitive() {
        return transitive;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("build life: ");
        // Built from handles only, so toString never dereferences anything.
        if (this.lifeHandle != null) {
            sb.append(this.lifeHandle.getClass().getSimpleName()).append("-")
                    .append(this.lifeHandle.getId());
        } else {
            sb.append("<unknown>");
        }

        // The cast to Object lets the conditional mix the id with the placeholder string.
        sb.append(", set: ").append(this.setHandle != null ? (Object) this.setHandle.getId() : "<unknown>");
        sb.append(", dir: ").append(this.directory);
        sb.append(", skip: ").append(this.doSkip);
        sb.append(", transitive: ").append(this.transitive);

        return sb.toString();
    }
}
