package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.codestation2.common.DependencyConfig;
import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Persistent Class for Dependencies Plan for a build life
 **/
public class PersistentDependencyPlan extends AbstractPersistent {

    /** 'boiler plate' */
    private static final long serialVersionUID = 1L;

    /** flag set when a bad dpendency configuration */
    boolean warn = false;

    /** flag set when a build is never to be created because of bad dependencies */
    boolean fail = false;

    /** flag to enable or disable transitive dependencies */
    boolean transitiveEnabled = true;

    /** warning message if a problem is encountered during dependency resolution */
    String conflictMessage = null;

    /** hashset of resolves to skip */
    PersistentSet<PersistentDependencyPlanArtifactResolve> skipSet = new PersistentHashSet<PersistentDependencyPlanArtifactResolve>();

    /**
     * Holds the resolves whose doSkip is false; skipSet holds those whose doSkip is true.
     * addArtifactResolve picks the set from that flag.
     */
    PersistentSet<PersistentDependencyPlanArtifactResolve> transferSet = new PersistentHashSet<PersistentDependencyPlanArtifactResolve>();

    /**
     * Default constructor
     *
     * @throws PersistenceException
     */
    public PersistentDependencyPlan() throws PersistenceException {
        // With a null plan nothing is copied, giving an empty new plan.
        this(null, true);
    }

    /**
     * Base constructor
     *
     * @param dependencyPlan the DependencyPlan to persist. Can be null
     * @param isNew true if this is a new object and not a de-persist
     *
     * @throws PersistenceException
     */
    public PersistentDependencyPlan(DependencyPlan dependencyPlan, boolean isNew)
            throws PersistenceException {
        super(isNew);

        // A plan is copied only into new objects; a de-persisted object gets its state from the
        // store instead.
        if (dependencyPlan != null && isNew) {
            init(dependencyPlan);
        }
    }

    /**
     * Initializer
     *
     * @throws PersistenceException
     */
    void init(DependencyPlan dependencyPlan) throws PersistenceException {
        // Each setter marks the plan dirty only when its value actually changes.
        this.setWarn(dependencyPlan.isWarn());
        this.setFail(dependencyPlan.isFail());
        this.setConflictMessage(dependencyPlan.getConflictMessage());

        // Every skip config becomes resolves with doSkip set to true, one for each artifact set
        // and directory pair.
        for (DependencyConfig config : dependencyPlan.getDependenciesToSkip()) {
            CodestationCompatableBuildLife depLife;
            // A config with a codestation project id is restored through the codestation factory;
            // otherwise the same life id goes through BuildLifeFactory.
            if (config.getCodestationProjectId() != null) {
                depLife = getCodestationBuildLifeFactory().restore(config.getLifeId());
            } else {
                depLife = getBuildLifeFactory().restore(config.getLifeId());
            }
            for (String setName : config.getArtifactSetNames()) {
                ArtifactSet set = (ArtifactSet) depLife.getCodestationProject().getArtifactSet(setName);
                if (set == null) {
                    // skip artifact sets the project no longer has
                    continue;
                }

                for (String dir : config.getDirsForArtifactSet(setName)) {
                    this.addArtifactResolve(
                        new PersistentDependencyPlanArtifactResolve(
                            depLife,
                            set,
                            dir,
                            true,
                            config.isArtifactSetTransitive(setName)));
                }
            }
        }

        // Transfer configs follow the same steps as skip configs but set doSkip to false.
        for (DependencyConfig config : dependencyPlan.getDependenciesToTransfer()) {
            CodestationCompatableBuildLife depLife;
            if (config.getCodestationProjectId() != null) {
                depLife = getCodestationBuildLifeFactory().restore(config.getLifeId());
            } else {
                depLife = getBuildLifeFactory().restore(config.getLifeId());
            }
            for (String setName : config.getArtifactSetNames()) {
                ArtifactSet set = (ArtifactSet) depLife.getCodestationProject().getArtifactSet(setName);
                if (set == null) {
                    // skip artifact sets the project no longer has
                    continue;
                }

                for (String dir : config.getDirsForArtifactSet(setName)) {
                    this.addArtifactResolve(
                        new PersistentDependencyPlanArtifactResolve(
                            depLife,
                            set,
                            dir,
                            false,
                            config.isArtifactSetTransitive(setName)));
                }
            }
        }
    }

    /**
     * Return whether transitive dependencies are to be calculated.
     *
     * @return true if we are calculating transitive dependencies for this
     * plan. The default value is true.
     */
    public boolean isTransitiveEnabled() {
        return this.transitiveEnabled;
    }

    /**
     * Set the flag for when an error is encountered during dependency resolution.
     *
     * @param warn set to true if this flag is to be set
     */
    public void setWarn(boolean warn) {
        // Comparing before writing keeps an unchanged value from marking the plan dirty.
        if (this.warn != warn) {
            this.setDirty();
            this.warn = warn;
        }
    }

    /**
     * Get whether a warning has been raised during the creation of this plan.
     *
     * @return true if there was a warning raised during dependency resolution
     */
    public boolean isWarn() {
        return warn;
    }

    /**
     * Set the flag to denote whether this generated plan was unable to properly
     * resolve all necessary dependencies. If true, then the build should not be
     * created.
     *
     * @param fail set to true if an error was encountered during creation
     */
    public void setFail(boolean fail) {
        if (this.fail != fail) {
            this.setDirty();
            this.fail = fail;
        }
    }

    /**
     * A {@code true} result means the build life was unable to be properly
     * created and should not contain a valid artifact plan.
     * @return {@code true} if failed before plan completion, false otherwise
     */
    public boolean isFail() {
        return this.fail;
    }

    /**
     * Get the warning message (if any) raised during dependency resolution for
     * this plan.
     *
     * @return the message for the warning
     */
    public String getConflictMessage() {
        return this.conflictMessage;
    }

    /**
     * Set the warning message to denote anything that went wrong during
     * dependency resolution while creating this plan.
     *
     * @param conflictMessage the message to store for an unresolved conflict
     * that requires action on the part of the user
     */
    public void setConflictMessage(String conflictMessage) {
        if (!ObjectUtil.isEqual(this.conflictMessage, conflictMessage)) {
            this.setDirty();
            this.conflictMessage = conflictMessage;
        }
    }

    /**
     * Add a dependency configuration to this set
     *
     * @param depConfig to be added
     */
    public void addArtifactResolve(PersistentDependencyPlanArtifactResolve depConfig) {
        // A resolve already owned by this plan is ignored. Otherwise ownership moves here before
        // the resolve is placed in the set that matches its doSkip flag.
        if (!ObjectUtil.isEqual(this, depConfig.getOwner())) {
            depConfig.setOwner(this);
            boolean dirty;
            if (depConfig.isDoSkip()) {
                dirty = this.skipSet.add(depConfig);
            }
            else {
                dirty = this.transferSet.add(depConfig);
            }
            // The set's add returns false for an equal element already present, and the plan is
            // then left clean.
            if (dirty) {
                this.setDirty();
            }
        }
    }

    /**
     * Remove a dependency configuration to this set
     *
     * @param depConfig to be removed
     */
    public void removeArtifactResolve(PersistentDependencyPlanArtifactResolve depConfig) {
        // Only resolves owned by this plan are removed. The owner is cleared even if the set did
        // not contain the resolve.
        if (ObjectUtil.isEqual(this, depConfig.getOwner())) {
            depConfig.setOwner(null);
            boolean dirty;
            if (depConfig.isDoSkip()) {
                dirty = this.skipSet.remove(depConfig);
            }
            else {
                dirty = this.transferSet.remove(depConfig);
            }
            if (dirty) {
                this.setDirty();
            }
        }
    }

    /**
     * Get all resolves configured to skip, sorted.
     *
     * @return the collection of dependency configurations (could be empty)
     */
    public Collection<PersistentDependencyPlanArtifactResolve> getResolvesToSkip() {
        // Builds a fresh sorted copy on every call: by build life, then set name, then directory.
        // The returned list cannot be modified.
        List<PersistentDependencyPlanArtifactResolve> list = new ArrayList<>();
        list.addAll(this.skipSet);
        Collections.sort(list, new PersistentDependencyPlanArtifactResolveComparator());

        return Collections.unmodifiableList(list);
    }

    /**
     * Get all resolves configured to transfer, sorted.
     *
     * @return the collection of dependency configurations (could be empty)
     */
    public Collection<PersistentDependencyPlanArtifactResolve> getResolvesToTransfer() {
        List<PersistentDependencyPlanArtifactResolve> list = new ArrayList<>();
        list.addAll(this.transferSet);
        Collections.sort(list, new PersistentDependencyPlanArtifactResolveComparator());

        return Collections.unmodifiableList(list);
    }

    CodestationBuildLifeFactory getCodestationBuildLifeFactory() {
        return CodestationBuildLifeFactory.getInstance();
    }

    BuildLifeFactory getBuildLifeFactory() {
        return BuildLifeFactory.getInstance();
    }
}
