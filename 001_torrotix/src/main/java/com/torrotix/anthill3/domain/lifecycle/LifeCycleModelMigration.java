/*
 * Moves everything tied to one life-cycle model over to another, using three caller-built
 * mappings: old statuses to sets of new statuses, old artifact sets to new ones, and old stamp
 * styles to new ones. The constructor seeds the status mapping with the success, failure and
 * archived statuses. migrate() first checks that every old status, artifact set and stamp style is
 * mapped, then runs as the system user. It rewrites library job configs, library workflow
 * definitions, Codestation projects (with their build lives and dependencies) and projects (with
 * jobs, workflows and build lives), then commits once. Build-life migration also moves or merges
 * artifact directories and their metadata files on disk. The needMigrate* checks skip that work
 * when both models are the same object and a mapping sends each old item to itself.
 */
package com.torrotix.anthill3.domain.lifecycle;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ResolveMyArtifactsStepConfig;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStamp;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatus;
import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlanArtifactResolve;
import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlanFactory;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.JobConfigFactory;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.ArtifactDeliverPatterns;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.profile.DependencyFactory;
import com.torrotix.anthill3.domain.profile.NewStampGenerator;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.publisher.artifact.ArtifactDeliverStepConfig;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.stamp.StampStepConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.status.AssignStatusStepConfig;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.CodestationPathHelper;
import com.torrotix.codestation2.common.manifest.ManifestProperties;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeStatus;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.codestation2.server.MetadataMerge;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * A helper class for migration from an existing life-cycle model to a new life-cycle model.
 *
 */
public class LifeCycleModelMigration {
    
    private static final Logger log = Logger.getLogger(LifeCycleModelMigration.class);
    
    private LifeCycleModel oldModel;
    private LifeCycleModel newModel;
    /**
     * Each old status maps to a set because one old status can become several new ones. The set is
     * a HashSet, so its iteration order is not defined. Wherever the code takes only the first
     * migrated status, which status that is follows that undefined order.
     */
    private Map<Status, Set<Status>> status2statusSetMap = new HashMap<Status, Set<Status>>();
    /**
     * One-to-one mapping. A later migrateArtifactSet call for the same old set replaces the
     * earlier target.
     */
    private Map<ArtifactSet, ArtifactSet> artifactSetMap = new HashMap<ArtifactSet, ArtifactSet>();    
    /**
     * One-to-one mapping like artifactSetMap. A missing key makes getMigratedStampStyle return
     * null.
     */
    private Map<StampStyle, StampStyle> stampStyleMap = new HashMap<StampStyle, StampStyle>();
    
    /**
     * Creates a new instance of this class.
     * 
     * @param oldModel  the old life-cycle model.
     * @param newModel  the new life-cycle model.
     */
    public LifeCycleModelMigration(LifeCycleModel oldModel, LifeCycleModel newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
        
        // Runs migrateStatus three times, so both models must already have success, failure and
        // archived statuses in their own status groups. If one of them doesn't, construction fails
        // with IllegalArgumentException.
        applyDefaultMapping();
    }

    public LifeCycleModel getOldModel() {
        return oldModel;
    }

    /**
     * Get the artifact sets from to the old model.
     * 
     * @return the list of artifact-sets to be migrated
     */
    protected ArtifactSet[] getOldArtifactSets() {
        return getOldModel().getArtifactSetGroup().getArtifactSetArray();
    }

    /**
     * Get the status from the old model.
     * 
     * @return the list of statuses to be migrated
     */
    protected Status[] getOldStatusess() {
        return getOldModel().getStatusGroup().getStatusArray();
    }

    /**
     * @return the oldStampStyles
     */
    protected StampStyle[] getOldStampStyles() {
        return getOldModel().getStampStyleGroup().getStampStyleArray();
    }

    public LifeCycleModel getNewModel() {
        return newModel;
    }

    /**
     * Default migrates the statuses between the old and new models.
     */
    public void applyDefaultMapping() {
        // These calls add to the existing status sets rather than replacing them, so calling the
        // method again changes nothing. After clearMigratedStatuses the defaults are gone too, and
        // they must be re-added explicitly or by calling this method.
        migrateStatus(
                getOldModel().getStatusGroup().getSuccessStatus(), 
                getNewModel().getStatusGroup().getSuccessStatus());
        
        migrateStatus(
                getOldModel().getStatusGroup().getFailureStatus(), 
                getNewModel().getStatusGroup().getFailureStatus());
        
        migrateStatus(
                getOldModel().getStatusGroup().getArchivedStatus(), 
                getNewModel().getStatusGroup().getArchivedStatus());
    }

    /**
     * Migrates a status between two compatible life-cycle models.
     * 
     * @param oldStatus  the old status.
     * @param newStatus  the new status.
     */
    public void migrateStatus(Status oldStatus, Status newStatus) {
        // Membership is tested by comparing the model reached through the status's group with this
        // migration's model via equals. The same status object therefore can't be used on both
        // sides unless both models are equal.
        if (!getOldModel().equals(oldStatus.getStatusGroup().getLifeCycleModel())) {
            throw new IllegalArgumentException(
                    "Status not in the old Life-Cycle Model: " + oldStatus.getName());
        }
        
        if (!getNewModel().equals(newStatus.getStatusGroup().getLifeCycleModel())) {
            throw new IllegalArgumentException(
                    "Status not in the new Life-Cycle Model: " + newStatus.getName());
        }
        
        // Get-or-create the target set. Mapping the same pair twice leaves a single entry, because
        // the set drops duplicates.
        Set<Status> statusSet = status2statusSetMap.get(oldStatus);
        
        if (statusSet == null) {
            statusSet = new HashSet<Status>();
            status2statusSetMap.put(oldStatus, statusSet);
        }
        
        statusSet.add(newStatus);
    }
    
    /**
     * Clears all of the migrated statuses.
     */
    public void clearMigratedStatuses() {
        status2statusSetMap.clear();
    }
    
    /**
     * Gets an array of migrated statuses.
     * 
     * @param oldStatus  the old status.
     * 
     * @return  the statuses that the old status maps to.
     */
    public Status[] getMigratedStatuses(Status oldStatus) {
        // The result is never null: an unmapped status gives a zero-length array. toArray
        // allocates a correctly sized array when the set is non-empty. For example, a status
        // mapped to A and B returns two elements in HashSet order.
        Status[] statuses = new Status[0];
        
        Set<Status> statusSet = status2statusSetMap.get(oldStatus);
        if (statusSet != null) {
            statuses = statusSet.toArray(statuses);
        }
        
        return statuses;
    }
    
    /**
     * Migrates an artifact set between two compatible life-cycle models.
     * 
     * @param oldSet  the old artifact set.
     * @param newSet  the new artifact set.
     */
    public void migrateArtifactSet(ArtifactSet oldSet, ArtifactSet newSet) {
        if (!oldModel.equals(oldSet.getArtifactSetGroup().getLifeCycleModel())) {
            throw new IllegalArgumentException(
                    "Artifact Set not in the old Life-Cycle Model: " + oldSet.getName());
        }
        
        if (!newModel.equals(newSet.getArtifactSetGroup().getLifeCycleModel())) {
            throw new IllegalArgumentException(
                    "Artifact Set not in the new Life-Cycle Model: " + newSet.getName());
        }

        // Both arguments passed the model check, so only sets from the matching models reach the
        // map.
        artifactSetMap.put(oldSet, newSet);
    }
    
    /**
     * Clears all migrated artifact sets.
     */
    public void clearMigratedArtifactSets() {
        artifactSetMap.clear();
    }
    
    /**
     * Gets the migrated artifact set.
     * 
     * @param oldSet  the old artifact set.
     * 
     * @return the artifact set that the old set maps to; may be null.
     */
    public ArtifactSet getMigratedArtifactSet(ArtifactSet oldSet) {
        return artifactSetMap.get(oldSet);
    }
    
    /**
     * Migrates a stamp style between two compatible life-cycle models.
     * 
     * @param oldStyle  the old stamp style.
     * @param newStyle  the new stamp style.
     */
    public void migrateStampStyle(StampStyle oldStyle, StampStyle newStyle) {
        if (!oldModel.equals(oldStyle.getStampStyleGroup().getLifeCycleModel())) {
            throw new IllegalArgumentException(
                    "Stamp Style not in the old Life-Cycle Model: " + oldStyle.getName());
        }
        
        if (!newModel.equals(newStyle.getStampStyleGroup().getLifeCycleModel())) {
            throw new IllegalArgumentException(
                    "Stamp Style not in the new Life-Cycle Model: " + newStyle.getName());
        }

        // Overwrites any earlier target for this old style. The last call wins.
        stampStyleMap.put(oldStyle, newStyle);
    }

    /**
     * Clears all migrated stamp styles.
     */
    public void clearMigratedStampStyles() {
        stampStyleMap.clear();
    }    
    
    /**
     * Gets the migrated stamp style.
     * 
     * @param oldStyle  the old stamp style.
     * 
     * @return The stamp style that the old style maps to; may be null.
     */
    public StampStyle getMigratedStampStyle(StampStyle oldStyle) {
        return stampStyleMap.get(oldStyle);
    }
    
    /**
     * Clears all the migrated statuses, artifact sets and stamp styles.
     */
    public void clearAll() {
        // Clears the default status mapping from the constructor as well as the caller's mappings.
        clearMigratedStatuses();
        clearMigratedArtifactSets();
        clearMigratedStampStyles();
    }
    
    /**
     * Migrates an array of job configs.
     * 
     * @param jobs  the array of job configs to migrate
     */
    private void migrateJobConfigs(JobConfig[] jobs) {
        // Library job configs are reassigned to the new model here. Other jobs are only marked
        // dirty, and their model is not set by this method.
        for (JobConfig jobConfig : jobs) {
            if (jobConfig.isLibraryJobConfig()) {
                jobConfig.setLifeCycleModel(getNewModel());
            }
            else {
                jobConfig.setDirty();
            }
            
            // Every job passed in must be a GenericJobConfig; any other JobConfig type makes this
            // cast throw ClassCastException.
            GenericJobConfig job = ((GenericJobConfig) jobConfig);
            
            // Counts the steps inserted so far across the whole job. s + addedSteps is where the
            // snapshot's step s sits in the live step list after earlier insertions.
            int addedSteps = 0;
            // A snapshot taken before any insertion, so the loop visits only the original steps
            // and never re-processes the copies it adds.
            StepConfig[] steps = job.getStepConfigArray();
            for (int s = 0; s < steps.length; s++) {
                if (steps[s] instanceof AssignStatusStepConfig) {
                    AssignStatusStepConfig statusStep = (AssignStatusStepConfig) steps[s];
                    
                    // Migration of specific static statues.
                    if (statusStep.getStatus() != null) {
                        Status[] newStatuses = getMigratedStatuses(statusStep.getStatus());
                        if (newStatuses.length > 0) {
                            // The existing step keeps the first mapped status. With an old status
                            // mapped to {A, B, C}, it gets A, two new steps get B and C, and
                            // addedSteps grows by two. That shifts the live index of every later
                            // original step by two.
                            statusStep.setStatus(getMigratedStatuses(statusStep.getStatus())[0]);
                            
                            // Duplicate the steps because we have multiple statuses
                            // that we're assigning when migrating
                            if (newStatuses.length > 1) {
                                for (int n = 1; n < newStatuses.length; n++) {
                                    AssignStatusStepConfig newStep = new AssignStatusStepConfig();
                                    
                                    newStep.setStatus(newStatuses[n]);
                                    // The new step is stored before it is handed to the job.
                                    newStep.store();
                                    
                                    job.addStep(s + addedSteps, newStep);
                                    addedSteps++;
                                }
                            }
                        }
                        else {
                            // No statuses found so we can't migrate
                            log.warn("Found a assign status step with a invalid status set" 
                                    + " on job " + job.getName() + " (" + job.getId() 
                                    + "), no changed made to step.");
                        }
                    }
                    // Migrate of statuses in the selection scripts
                    else {
                        // replaceStatusNames reads the first mapped status of every old status, so
                        // it depends on each old status being mapped. migrate() ensures this
                        // through assertStatuses before any job is touched.
                        String script = replaceStatusNames(statusStep.getStatusSelectionScript());
                        
                        // Keeps a null result from being written back. The result is null only
                        // when the incoming script was null and no status was renamed.
                        if (script != null) {
                            statusStep.setStatusSelectionScript(script);
                        }
                    }
                    job.setDirty();
                }
                else if (steps[s] instanceof GetChangelogStepConfig) {
                    GetChangelogStepConfig changelogStep = (GetChangelogStepConfig)steps[s];
                    
                    // Migration of specific static statues.
                    if (changelogStep.getStartStatus() != null) {
                        Status[] newStatuses = getMigratedStatuses(changelogStep.getStartStatus());
                        if (newStatuses.length > 0) {
                            // Unlike the assign-status step, a changelog step can hold only one
                            // start status. When an old status maps to several, only the first
                            // mapped one is kept and no copies are made.
                            changelogStep.setStartStatus(getMigratedStatuses(changelogStep.getStartStatus())[0]);
                        }
                        else {
                            // No statuses found so we can't migrate
                            log.warn("Found a changelog step with a invalid status set" 
                                    + " on job " + job.getName() + " (" + job.getId() 
                                    + "), no changed made to step.");
                        }
                    }
                    // Migrate of statuses in the selection scripts
                    else {
                        String script = replaceStatusNames(changelogStep.getStartStatusScript());
                        // The rewritten script is written back without the null check used for
                        // assign-status scripts.
                        changelogStep.setStartStatusScript(script);
                    }
                    job.setDirty();
                }
                else if (steps[s] instanceof ArtifactDeliverStepConfig) {
                    ArtifactDeliverStepConfig deliverStep = (ArtifactDeliverStepConfig) steps[s];
                    // Replaces the delivered set with its mapped target. An unmapped set would
                    // yield null, which assertArtifactSets rules out when entering through
                    // migrate().
                    deliverStep.getArtifactDeliver().setArtifactSet(getMigratedArtifactSet(deliverStep.getArtifactDeliver().getArtifactSet()));
                    job.setDirty();
                }
                else if (steps[s] instanceof ResolveMyArtifactsStepConfig) {
                    ResolveMyArtifactsStepConfig resolveStep = (ResolveMyArtifactsStepConfig) steps[s];
                    // Same replacement as the deliver step, applied to the artifact module
                    // resolved by this step.
                    resolveStep.getArtifactModule().setArtifactSet(getMigratedArtifactSet(resolveStep.getArtifactModule().getArtifactSet()));
                    job.setDirty();
                }
                else if (steps[s] instanceof StampStepConfig) {
                    StampStepConfig stampStep = (StampStepConfig) steps[s];
                    
                    // Migration of specific static stamp style
                    if (stampStep.getStampStyle() != null) {
                        // A fixed stamp style is swapped for its mapping. A style-selection script
                        // is rewritten by name instead in the else branch.
                        stampStep.setStampStyle(getMigratedStampStyle(stampStep.getStampStyle()));
                    }
                    // Migrate of stamp styles in the selection scripts
                    else {
                        String script = replaceStampNames(stampStep.getStyleSelectionScript());
                        stampStep.setStyleSelectionScript(script);
                    }
                    job.setDirty();
                }
            }
        }
    }
    
    /**
     * Migrates an array of workflows.
     * 
     * @param workflows  the array of workflow to migrate
     */
    protected void migrateWorkflows(Workflow[] workflows) throws Exception {
        // Migrate the workflows
        StampStyle[] oldStampStyles = oldModel.getStampStyleGroup().getStampStyleArray();
        for (Workflow workflow : workflows) {
            WorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
            // Library workflow definitions are not dirtied here. migrate() handles them by setting
            // their model directly.
            if (workflowDef != null && !workflowDef.isLibrary()) {
                workflowDef.setDirty();
            }
            
            BuildProfile profile = workflow.getBuildProfile();
            if (profile != null) {
                // Moves each stamp generator from the old style key to the new one. The old key is
                // cleared before the new one is set, so an identity mapping (old equals new)
                // clears and then restores the same generator instead of losing it.
                if (needMigrateStampStyles()) {
                    for (StampStyle oldStampStyle : oldStampStyles) {
                        StampStyle newStampStyle = getMigratedStampStyle(oldStampStyle);
                        
                        // May be null if the profile has no generator for this style, in which
                        // case the new style is also given null.
                        NewStampGenerator generator = profile.getGeneratorForStyle(oldStampStyle);
                        profile.setStampGeneratorForStampStyle(oldStampStyle, null);
                        profile.setStampGeneratorForStampStyle(newStampStyle, generator);
                    }
                }
                
                if (needMigrateArtifactSets()) {
                    ArtifactDeliverPatterns[] artifacts = profile.getArtifactConfigArray();
                    for (ArtifactDeliverPatterns pattern : artifacts) {
                        // Each artifact delivery pattern is pointed at the mapped set. The profile
                        // is stored once below, after both the stamp and artifact changes.
                        ArtifactSet newSet = getMigratedArtifactSet(pattern.getArtifactSet());
                        pattern.setArtifactSet(newSet);
                    }
                }
                
                profile.store();
                
                // Migrate all of the dependencies
                if (needMigrateArtifactSets() || needMigrateStatuses()) {
                    Dependency[] deps = getDependencyFactory().restoreDependentsForProfile(workflow.getBuildProfile());
                    log.info("Found " + deps.length + " dependencies on workflow " 
                            + workflow.getName() + " for Life Cycle Model migration");
                    for (Dependency dep : deps) {
                        migrateDependency(dep);
                    }
                }
            }
        }
    }
    
    /**
     * Migrates a specific dependency.
     * 
     * @param dep  the dependency to migrate
     */
    protected void migrateDependency(Dependency dep) {
        // Status first, then artifact sets. The two steps touch separate parts of the dependency
        // and don't depend on each other.
        migrateDependencyStatus(dep);
        
        migrateDependencyArtifactSets(dep);
    }
    
    protected void migrateDependencyStatus(Dependency dep) {
        // A dependency without a fixed status is left alone. Otherwise it takes only the first
        // mapped status, and an unmapped status is logged and kept unchanged.
        if (dep.getStatus() != null) {
            Status oldStatus = dep.getStatus();
            Status[] newStatuses = getMigratedStatuses(oldStatus);
            if (newStatuses.length > 0) {
                dep.setStatus(newStatuses[0]);
            }
            else {
                log.warn("Found a invalid status set of a dependency on " 
                        + dep.getDependencyName() + " of " 
                        + dep.getDependent().getName() + ": " 
                        + oldStatus.getName());
            }
        }
    }
    
    protected void migrateDependencyArtifactSets(Dependency dep) {
        // This needMigrateArtifactSets check repeats for every dependency. When it passes, every
        // old set is moved even if it maps to itself, in which case its dirs are removed and
        // re-added unchanged.
        if (needMigrateArtifactSets()) {
            for (ArtifactSet oldSet : getOldArtifactSets()) {
                ArtifactSet newArtifactSet = getMigratedArtifactSet(oldSet);
                
                // The dirs and transitive flag must be read before removeSet2Dir, because they are
                // copied onto the new set afterwards. For example, old set S mapped to T with dirs
                // ["lib"] ends up as T -> ["lib"] with S's transitive flag.
                String[] setDirs = dep.getSetDirs(oldSet);
                
                boolean transitive = dep.isSetTransitive(oldSet);
                
                dep.removeSet2Dir(oldSet);
                
                // An old set the dependency didn't use has no dirs and is only removed, so no
                // empty entry is created for the new set.
                if (setDirs  != null) {
                    dep.addSet2Dirs(newArtifactSet, setDirs, transitive);
                }
            }
        }
    }
    
    /**
     * Migrates the project to the new life-cycle model.
     * 
     * @param project  the project to migrate.
     * 
     * @throws Exception  If anything went wrong.
     */
    public void migrateProject(Project project) throws Exception {
        // Migrated to the new life-cycle model.
        project.setLifeCycleModel(newModel);
        
        // Migrated the job configs.
        JobConfig[] jobs = project.getJobConfigArray();
        log.info("Found " + jobs.length + " jobs on project " 
                + project.getName() + " for Life Cycle Model migration");
        // Visible and hidden job configs go through the same migrateJobConfigs pass, so their
        // steps are rewritten identically.
        migrateJobConfigs(jobs);
        
        // Migrate the hidden jobs
        jobs = project.getHiddenGenericJobConfigArray();
        log.info("Found " + jobs.length + " hidden jobs on project " 
                + project.getName() + " for Life Cycle Model migration");
        migrateJobConfigs(jobs);
        log.info("Completed job Life Cycle Model migration");
        
        // Migrate the workflows
        Workflow[] workflows = getProjectWorkflowsForMigration(project);
        log.info("Found " + workflows.length + " originating workflows on project " 
                + project.getName() + " for Life Cycle Model migration");
        migrateWorkflows(workflows);
        log.info("Completed originating workflow Life Cycle Model migration");
        
        // Migrate the build lives with the statuses.
        BuildLife[] buildLives = getBuildLifeFactory().restoreAllForProject(project);
        log.info("Found " + buildLives.length + " build lives on project " 
                + project.getName() + " for Life Cycle Model migration");
        for (BuildLife buildLife : buildLives) {
            migrateBuildLife(buildLife);
        }
        log.info("Completed build life Life Cycle Model migration");
    }

    /**
     * Gets the project workflows to migrate; only workflows with a build profile are included.
     * 
     * @param project The project to migrate.
     *
     * @return  The workflow array to migrate
     */
    protected Workflow[] getProjectWorkflowsForMigration(Project project) {
        // Collects visible, hidden and inactive workflows in that order, keeping only those with a
        // build profile. The list is then copied into an array sized to match.
        List<Workflow> resultList = new ArrayList<Workflow>();
        
        for (Workflow workflow : project.getWorkflowArray()) {
            if (workflow.getBuildProfile() != null) {
                resultList.add(workflow);
            }
        }
        
        for (Workflow workflow : project.getHiddenWorkflowArray()) {
            if (workflow.getBuildProfile() != null) {
                resultList.add(workflow);
            }
        }
        
        for (Workflow workflow : project.getInactiveWorkflowArray()) {
            if (workflow.getBuildProfile() != null) {
                resultList.add(workflow);
            }
        }
        
        Workflow[] result = new Workflow[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Migrates a build life.
     * 
     * @param buildLife  the build life to migrate.
     */
    protected void migrateBuildLife(BuildLife buildLife) {
        log.info("Begin migrating buildlife " + buildLife.getId());
        
        if (needMigrateStatuses()) {
            // A snapshot of the original statuses. Statuses added inside the loop are therefore
            // not visited again.
            BuildLifeStatus[] statuses = buildLife.getStatusArray();
            for (BuildLifeStatus buildLifeStatus : statuses) {
                Status oldStatus = buildLifeStatus.getStatus();
                Status[] newStatuses = getMigratedStatuses(oldStatus);
                if (newStatuses.length > 0) {
                    for (Status migratedStatus : newStatuses) {
                        // Each mapped status becomes a new BuildLifeStatus that keeps the old
                        // origin and assignment date. A status mapped to {X, Y} is replaced by two
                        // entries with the same date.
                        BuildLifeStatus newStatus = new BuildLifeStatus(
                                migratedStatus, buildLifeStatus.getOrigin(), buildLifeStatus.getDateAssigned());
                        buildLife.addStatus(newStatus);
                    }
                }
                else {
                    log.warn("Unable to find a status mapping for a status applied to Anthill build life " 
                            + buildLife.getId() + ": " + oldStatus.getName() + " ("+oldStatus.getId()+")");
                }
                
                // The old entry is removed whether or not a mapping was found. An unmapped status
                // is therefore dropped from the build life, with only the warning above left as a
                // record.
                buildLife.removeStatus(buildLifeStatus);
            }
        }
        
        if (needMigrateStampStyles()) {
            BuildLifeStamp[] stamps = buildLife.getStampArray();
            for (BuildLifeStamp stamp : stamps) {
                StampStyle newStampStyle = getMigratedStampStyle(stamp.getStampStyle());
                // Set the stamp style fields directly through the persistence metadata
                ClassMetaData cmd = ClassMetaData.get(BuildLifeStamp.class);
                FieldMetaData fmd = cmd.getFieldMetaData("stampStyle");
                fmd.injectValue(stamp, newStampStyle);
                fmd = cmd.getFieldMetaData("stampStyleHandle");
                // The handle is injected together with the object, so both fields of the stamp
                // point to the same new style.
                fmd.injectValue(stamp, Handle.valueOf(newStampStyle));
            }
        }
        
        // Dependency plans are rewritten before artifact directories are moved. The build life is
        // marked dirty only after both steps.
        migratePersistentDependencyPlans(buildLife);
        
        migrateBuildLifeArtifacts(buildLife);
        
        buildLife.setDirty();
        
        log.info("End migrating buildlife " + buildLife.getId());
    }
    
    /**
     * Migrates the artifacts associated with the build life.
     * 
     * @param buildLife  the build life that may have artifacts to migrate.
     */
    protected void migrateBuildLifeArtifacts(CodestationCompatableBuildLife buildLife) {
        // Accepts any CodestationCompatableBuildLife, so Anthill and Codestation build lives share
        // this disk migration.
        if (needMigrateArtifactSets()) {
            ArtifactSet[] oldArtifactSets = getOldArtifactSets();
            
            for (ArtifactSet oldArtifactSet : oldArtifactSets) {
                ArtifactSet newArtifactSet = getMigratedArtifactSet(oldArtifactSet);
                
                // Null-safe comparison. A set mapped to itself has the same directory and is
                // skipped.
                if (!ObjectUtils.equals(oldArtifactSet, newArtifactSet)) {
                    // The path helper gives the set path, and the var service resolves it before
                    // it becomes a File. The old and new directories are computed the same way.
                    File oldSetDir = new File(getVarService().resolve(
                            getCodestationPathHelper().getSetPath(buildLife, oldArtifactSet)));
                    File newSetDir = new File(getVarService().resolve(
                            getCodestationPathHelper().getSetPath(buildLife, newArtifactSet)));
                    
                    // A missing source directory means there is nothing to move. If the target
                    // doesn't exist, a plain rename is tried. If it does, the contents are merged.
                    if (oldSetDir.exists()) {
                        if (!newSetDir.exists()) {
                            // A failed rename is only logged: the migration goes on and the old
                            // directory stays where it was.
                            if (!oldSetDir.renameTo(newSetDir)) {
                                log.error("Unable to migrate Anthill Project " 
                                        + buildLife.getCodestationProject().getName() 
                                        + " build life " + buildLife.getId() 
                                        + " artifacts from " + oldSetDir 
                                        + " to " + newSetDir);
                            }
                        }
                        else {
                            try {
                                // Metadata files are merged and removed from the source first, so
                                // the following directory merge no longer finds them there.
                                mergeAndRemoveMetaData(oldSetDir, newSetDir);
                                
                                IO.mergeDirectories(oldSetDir, newSetDir);
                            }
                            catch (IOException e) {
                                // An IOException from either merge is logged and swallowed, so one
                                // failing set doesn't stop the other sets or build lives.
                                log.error("Unable to merge " 
                                        + buildLife.getCodestationProject().getName() 
                                        + " build life " + buildLife.getId() 
                                        + " artifacts from " + oldSetDir 
                                        + " to " + newSetDir);
                            }
                        }
                    }
                }
            }
        }
    }
    
    protected void mergeAndRemoveMetaData(File srcSetDir, File destSetDir) 
    throws IOException {
        // Three metadata files are handled the same way. If only the source has one, it is moved.
        // If both do, the source content is merged into the destination file and the source copy
        // is deleted.
        File srcDigest = new File(srcSetDir, DigestUtil.getDigestFileName());
        File destDigest = new File(destSetDir, DigestUtil.getDigestFileName());
        // Merge the digests 
        if (srcDigest.exists()) {
            if (destDigest.exists()) {
                DigestProperties srcDigestProps = new DigestProperties(srcDigest);
                DigestProperties destDigestProps = new DigestProperties(destDigest);
                
                // The source digest entries are added to the destination's, which is then stored
                // before the source digest is removed.
                destDigestProps.addAllProperties(srcDigestProps);
                destDigestProps.store();
                
                IO.delete(srcDigest);
            }
            else {
                IO.move(srcDigest, destDigest);
            }
        }
        
        // Merge server side metadata
        File srcSpecial = new File(srcSetDir, "...torrotix-special-file-info");
        File destSpecial = new File(destSetDir, "...torrotix-special-file-info");
        if (srcSpecial.exists()) {
            if (destSpecial.exists()) {
                // MetadataMerge gets a stream over the current destination file, the source file
                // and the destination file to write. The source is deleted only after merge()
                // returns.
                new MetadataMerge(
                        new FileInputStream(destSpecial), 
                        srcSpecial, 
                        destSpecial).merge();
                
                IO.delete(srcSpecial);
            }
            else {
                IO.move(srcSpecial, destSpecial);
            }
        }
        
        // Merge ahs manifests.
        File srcManifest = new File(srcSetDir, ".ahs.manifest");
        File destManifest = new File(destSetDir, ".ahs.manifest");
        if (srcManifest.exists()) {
            if (destManifest.exists()) {
                ManifestProperties srcManProps = new ManifestProperties(srcManifest);
                ManifestProperties destManProps = new ManifestProperties(destManifest);
                
                // Each file entry from the source manifest is added to the destination manifest by
                // index, and the destination is stored once at the end.
                for (int i = 0; i < srcManProps.length(); i++) {
                    destManProps.addFile(srcManProps.getFile(i));
                }
                
                destManProps.store();
                
                IO.delete(srcManifest);
            }
            else {
                IO.move(srcManifest, destManifest);
            }
        }
    }
    
    protected void migratePersistentDependencyPlans(CodestationCompatableBuildLife buildLife) {
        if (needMigrateArtifactSets()) {
            Set<PersistentDependencyPlan> plans;
            try {
                PersistentDependencyPlanFactory pdpfactory = getPersistentDependencyPlanFactory();
                // This method declares no checked exceptions, so a PersistenceException from the
                // lookup is rethrown wrapped in PersistenceRuntimeException.
                plans = pdpfactory.restoreAllDependentUponBuildLife(buildLife);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            for (PersistentDependencyPlan plan : plans) {
                // Skip and transfer resolves are copied into one LinkedHashSet. The plan can then
                // be modified inside the loop without disturbing the iteration, and a resolve in
                // both lists is handled once.
                Set<PersistentDependencyPlanArtifactResolve> resolves = new LinkedHashSet<PersistentDependencyPlanArtifactResolve>();
                resolves.addAll(plan.getResolvesToSkip());
                resolves.addAll(plan.getResolvesToTransfer());
                for (PersistentDependencyPlanArtifactResolve resolve : resolves) {
                    // Only resolves that point at this build life are replaced. Resolves on other
                    // build lives in the same plan are left as they are.
                    if (buildLife.equals(resolve.getLife())) {
                        
                        ArtifactSet oldSet = resolve.getSet();
                        ArtifactSet newSet = getMigratedArtifactSet(oldSet);
                        // The replacement keeps the old directory and skip flag and changes only
                        // the artifact set. The old resolve is removed before the new one is
                        // added.
                        PersistentDependencyPlanArtifactResolve newResolve = 
                                new PersistentDependencyPlanArtifactResolve(buildLife, newSet, 
                                        resolve.getDirectory(), resolve.isDoSkip());
                        
                        plan.removeArtifactResolve(resolve);
                        plan.addArtifactResolve(newResolve);
                    }
                }
            }
        }
    }
    
    /**
     * Migrates the codestation project to the new life-cycle.
     * 
     * @param project the project to be migrated.
     * 
     * @throws Exception If anything go wrong.
     */
    public void migrateCodestationProject(CodestationProject project) throws Exception {
        // The project's model is set first. Its build lives are migrated next, then the
        // dependencies returned for the project.
        project.setLifeCycleModel(getNewModel());
        
        CodestationBuildLife[] buildLives = getCodestationBuildLifeFactory().restoreAllForProject(project);
        log.info("Found " + buildLives.length + " build lives on codestation project " 
                + project.getName() + " for Life Cycle Model migration");
        for (CodestationBuildLife buildLife : buildLives) {
            migrateCodestationBuildLife(buildLife);
        }
        log.info("Completed build life Life Cycle Model migration");
        
        // Migrate all of the dependencies
        Dependency[] deps = getDependencyFactory().restoreDependentsForCodestationProject(project);
        log.info("Found " + deps.length + " dependencies on codestation project " 
                + project.getName() + " for Life Cycle Model migration");
        // Migrate the dependencies
        for (Dependency dep : deps) {
            migrateDependency(dep);
        }
        log.info("Completed dependency Life Cycle Model migration");
    }
    
    /**
     * Migrates a codestation build life.
     * 
     * @param buildLife The build life to be migrated.
     */
    protected void migrateCodestationBuildLife(CodestationBuildLife buildLife) {
        // Same status replacement as migrateBuildLife, but each new status keeps the user instead
        // of an origin. An unmapped status is again removed after the warning.
        if (needMigrateStatuses()) {
            CodestationBuildLifeStatus[] statuses = buildLife.getStatusArray();
            for (CodestationBuildLifeStatus buildLifeStatus : statuses) {
                Status oldStatus = buildLifeStatus.getStatus();
                Status[] newStatuses = getMigratedStatuses(oldStatus);
                if (newStatuses.length > 0) {
                    for (Status migratedStatus : newStatuses) {
                        CodestationBuildLifeStatus newStatus = new CodestationBuildLifeStatus(
                                migratedStatus, buildLifeStatus.getUser(), buildLifeStatus.getDateAssigned());
                        buildLife.addStatus(newStatus);
                    }
                }
                else {
                    log.warn("Unable to find a status mapping for a status applied to Codestation build life " 
                            + buildLife.getId() + ": " + oldStatus.getName() + " ("+oldStatus.getId()+")");
                }
                
                buildLife.removeStatus(buildLifeStatus);
            }
        }
        
        // This path has no stamp-style step. The build life is marked dirty before its dependency
        // plans and artifacts are migrated.
        buildLife.setDirty();
        
        migratePersistentDependencyPlans(buildLife);
        migrateBuildLifeArtifacts(buildLife);
    }
    
    /**
     * Performs a migration on all entities with the UnitOfWork.
     * 
     * @throws Exception If anything fails.
     */
    public void migrate() throws Exception {
        // Assert that all the statuses are applied.
        assertStatuses();
        
        // Assert that all the artifact sets are applied.
        assertArtifactSets();
        
        // Assert that all the stamp styles are applied.
        assertStampStyles();
        
        // Migrate the library jobs
        User originalUser = UnitOfWork.getCurrent().getUser();
        // The current unit of work runs as the system user for the whole migration. The finally
        // block restores the original user even when a step throws.
        UnitOfWork.getCurrent().setUser(UserFactory.getSystemUser());
        try {

        // Library job configs are fetched by the old model, and migrateJobConfigs moves each of
        // them to the new model.
        JobConfig[] jobs = getJobConfigFactory().restoreAllLibraryForLifeCycleModel(getOldModel());
        log.info("Found " + jobs.length + " library jobs for Life Cycle Model migration");
        migrateJobConfigs(jobs);
        log.info("Completed library job Life Cycle Model migration");

        // Migrate library workflows.
        WorkflowDefinition[] workflows = getWorkflowDefinitionFactory().restoreAllLibraryForLifeCycleModel(getOldModel());
        log.info("Found " + workflows.length + " library workflows for Life Cycle Model migration");
        // Library workflow definitions get only their model changed. Their build profiles are not
        // touched here.
        for (WorkflowDefinition workflowDef : workflows) {
            workflowDef.setLifeCycleModel(newModel);
        }
        
        log.info("Completed library workflow Life Cycle Model migration");
        
        // Migrate codestation projects
        CodestationProject[] csProjects = getCodestationProjectFactory().restoreAllCodestationForLifeCycleModel(getOldModel());
        log.info("Found " + csProjects.length + " Codestation projects for Life Cycle Model migration");
        for (CodestationProject csProject : csProjects) {
            migrateCodestationProject(csProject);
        }
        
        log.info("Completed library workflow Life Cycle Model migration");
        
        // Each project tied to the old model goes through migrateProject: jobs, workflows and then
        // build lives.
        Project[] projects = getProjectFactory().restoreAllForLifeCycleModel(oldModel);
        log.info("Found " + projects.length + " AnthillPro projects for Life Cycle Model migration");
        for (Project project : projects) {
            migrateProject(project);
        }
        log.info("Completed AnthillPro project Life Cycle Model migration");
        
        // One commit covers everything above. If any step throws, this commit is not reached.
        UnitOfWork.getCurrent().commit();
        
        }
        finally {
            UnitOfWork.getCurrent().setUser(originalUser);
        }
    }

    /**
     * Validates that all life-cycle model statuses have a migration defined.
     * 
     * @throws LifeCycleModelMigrationException If there is a problem with the migration configuration.
     */
    public void assertStatuses() throws LifeCycleModelMigrationException {
        // Fails on the first old status with no mapping. migrate() calls this before any entity is
        // changed, so a gap aborts with nothing modified.
        for (Status oldStatus : getOldStatusess()) {
            if (getMigratedStatuses(oldStatus).length == 0) {
                throw new LifeCycleModelMigrationException(
                        "No status mapped for " + oldStatus.getName());
            }
        }
    }
    
    protected boolean needMigrateStatuses() {
        // Any change of model always needs migration. Otherwise the mappings are inspected.
        if (!ObjectUtil.isEqual(getOldModel(), getNewModel())) {
            return true;
        }
        
        boolean result = false;
        
        for (Status oldStatus : getOldStatusess()) {
            // Same model: migration is needed if any old status maps to anything other than
            // exactly itself. For example, success -> {success} needs nothing, but failed ->
            // {failed, archived} has length 2 and makes the result true. So does an unmapped
            // status.
            if (getMigratedStatuses(oldStatus).length != 1 || !ObjectUtil.isEqual(oldStatus, getMigratedStatuses(oldStatus)[0])) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
     * Validates that all life-cycle model artifact sets have a migration defined.
     * 
     * @throws LifeCycleModelMigrationException If there is a problem with the migration configuration.
     */
    public void assertArtifactSets() throws LifeCycleModelMigrationException {
        // Fails on the first old artifact set with no mapping. This also guarantees that
        // migrateDependencyArtifactSets and migrateBuildLifeArtifacts never see a null target when
        // run through migrate().
        for (ArtifactSet oldArtifactSet : getOldArtifactSets()) {
            if (getMigratedArtifactSet(oldArtifactSet) == null) {
                throw new LifeCycleModelMigrationException(
                        "No artifact set mapped for " + oldArtifactSet.getName());
            }
        }
    }
    
    protected boolean needMigrateArtifactSets() {
        if (!ObjectUtil.isEqual(getOldModel(), getNewModel())) {
            return true;
        }
        
        boolean result = false;
        
        for (ArtifactSet oldArtifactSet : getOldArtifactSets()) {
            // Same model: true as soon as any old set maps to a different set, or to null when
            // unmapped.
            if (!ObjectUtil.isEqual(oldArtifactSet, getMigratedArtifactSet(oldArtifactSet))) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
     * Validates that all life-cycle model stamp styles have a migration defined.
     * 
     * @throws LifeCycleModelMigrationException If there is a problem with the migration configuration.
     */
    public void assertStampStyles() throws LifeCycleModelMigrationException {
        for (StampStyle oldStampStyle : getOldStampStyles()) {
            // A null mapping would make replaceStampNames fail on getName, so migrate() checks
            // every style before starting.
            if (getMigratedStampStyle(oldStampStyle) == null) {
                throw new LifeCycleModelMigrationException(
                        "No stamp style mapped for " + oldStampStyle.getName());
            }
        }
    }
    
    protected boolean needMigrateStampStyles() {
        if (!ObjectUtil.isEqual(getOldModel(), getNewModel())) {
            return true;
        }
        
        boolean result = false;
        
        for (StampStyle oldStampStyle : getOldStampStyles()) {
            // Same model: true as soon as one style maps to a different style or has no mapping.
            if (!ObjectUtil.isEqual(oldStampStyle, getMigratedStampStyle(oldStampStyle))) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Rewrites every old status name that differs from its first mapped name. Pattern.quote and
     * Matcher.quoteReplacement make names containing characters such as "." or "$" match and
     * insert literally.
     */
    private String replaceStatusNames(String s) {
        String result = s;
        for (Status oldStatus : getOldStatusess()) {
            Status newStatus = getMigratedStatuses(oldStatus)[0];
            
            if (!oldStatus.getName().equals(newStatus.getName())) {
                // Replacements run one after another in status-array order. Text produced by an
                // earlier replacement can therefore be matched again: A -> B followed by B -> C
                // turns "A" into "C". Matching is by substring, so a name also matches inside
                // longer words.
                result = result.replaceAll(
                        Pattern.quote(oldStatus.getName()), 
                        Matcher.quoteReplacement(newStatus.getName()));
            }
        }
        
        return result;
    }
    
    /**
     * Same literal, sequential substring replacement as replaceStatusNames, applied to stamp style
     * names via the one-to-one style mapping.
     */
    private String replaceStampNames(String s) {
        String result = s;
        for (StampStyle oldStampStyle : getOldStampStyles()) {
            StampStyle newStampStyle = getMigratedStampStyle(oldStampStyle);
            
            if (!oldStampStyle.getName().equals(newStampStyle.getName())) {
                result = result.replaceAll(
                        Pattern.quote(oldStampStyle.getName()), 
                        Matcher.quoteReplacement(newStampStyle.getName()));
            }
        }
        
        return result;
    }
    
    /**
     * A handle to the DependencyFactory.
     * 
     * @return  the dependency factory.
     */
    protected DependencyFactory getDependencyFactory() {
        // Every factory lookup in this class goes through one of these protected getters, except
        // UserFactory. Overriding a getter therefore changes where that part of the migration
        // reads its entities from.
        return DependencyFactory.getInstance();
    }
    
    /**
     * A handle to the BuildLifeFactory.
     * 
     * @return  the build life factory.
     */
    protected BuildLifeFactory getBuildLifeFactory() {
        return BuildLifeFactory.getInstance();
    }

    /**
     * A handle to the CodestationBuildLifeFactory.
     * 
     * @return  the Codestation build life factory.
     */
    protected CodestationBuildLifeFactory getCodestationBuildLifeFactory() {
        return CodestationBuildLifeFactory.getInstance();
    }

    /**
     * A handle to the JobConfigFactory.
     * 
     * @return  the job config factory.
     */
    protected JobConfigFactory getJobConfigFactory() {
        return JobConfigFactory.getInstance();
    }
    
    /**
     * A handle to the WorkflowDefinitionFactory.
     * 
     * @return  the workflow definition factory.
     */
    protected WorkflowDefinitionFactory getWorkflowDefinitionFactory() {
        return WorkflowDefinitionFactory.getInstance();
    }
    
    /**
     * A handle to the CodestationProjectFactory.
     * 
     * @return  the Codestation project factory.
     */
    protected CodestationProjectFactory getCodestationProjectFactory() {
        return CodestationProjectFactory.getInstance();
    }
 
    /**
     * A handle to the ProjectFactory.
     * 
     * @return  the project factory.
     */
    protected ProjectFactory getProjectFactory() {
        return ProjectFactory.getInstance();
    }
    
    /**
     * Returns a handle to the Codestation var service. Typically used to 
     * resolve build life artifact file path for migration.
     * 
     * @return  the Codestation var service.
     */
    protected VarService getVarService() {
        // Used with getCodestationPathHelper in migrateBuildLifeArtifacts. The helper's set path
        // is passed through resolve to get the directory on disk.
        return VarService.getInstance();
    }
    
    /**
     * Returns a handle to the Codestation path helper. Typically used 
     * to resolve build life artifact file path for migration.
     * 
     * @return  the Codestation path helper.
     */
    protected CodestationPathHelper getCodestationPathHelper() {
        // Provides the per-build-life, per-artifact-set path that getVarService resolves for both
        // the old and new set directories.
        return CodestationPathHelper.getInstance();
    }

    protected PersistentDependencyPlanFactory getPersistentDependencyPlanFactory() {
        // Supplies the factory migratePersistentDependencyPlans uses to find plans that depend on
        // a build life.
        return PersistentDependencyPlanFactory.getInstance();
    }
}
