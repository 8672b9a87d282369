package com.torrotix.anthill3.domain.jobconfig.build;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.WithAgentFilter;
import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.artifacts.ResolveDependencyArtifactsStepConfig;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevRemoveWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCLockStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCUnlockStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceCreateClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceDeleteClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceGetClientInfoStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.domain.stamp.StampStepConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.status.AssignStatusStepConfig;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Build Job Template object. This allows a user to create a job, and
 * generate a Generic Job from the template, resulting in the creation of a new
 * Generic Job
 */
public class BuildJobTemplate implements WithAgentFilter {

    private static final long serialVersionUID = 4272406632845321197L;

    /*
     * Define logger
     */
    private static final transient Logger log = Logger.getLogger(BuildJobTemplate.class.getName());

    /**
     * Flag for whether this job is a library job (within a folder) or a
     * project job.
     */
    private final boolean isLibrary;

    /**
     * Name of the template
     */
    private String name = null;

    /**
     * Description of the template
     */
    private String description = null;

    /** Used for Library Jobs */
    private Folder folder = null;

    /** Used for Project Jobs */
    private Project project = null;
    
    /**
     * The source configuration type
     */
    private Class<? extends SourceConfig> sourceConfigType = null;
    
    /**
     * The lifecycle model
     */
    private LifeCycleModel lcm = null;
    
    /**
     * The list of builder step configs
     */
    private List<StepConfig> builderStepConfigList = new ArrayList<StepConfig>();

    /**
     * The list of publisher step configs
     */
    private List<StepConfig> publisherStepConfigList = new ArrayList<StepConfig>();
    
    /**
     * Agent information
     */
    private AgentFilter filter = new AgentFilterImplAny();
    /**
     * Defaults to 1. The setter accepts any Integer, null included.
     */
    private Integer numberOfAgents = 1;

    /**
     * Transient stamp style object used to access the persistent handle
     */
    private transient StampStyle stampStyle = null;

    /**
     * The stamp style applied by the build job. This is a persistent handle.
     */
    protected Handle stampStyleHandle = null;
    
    /**
     * The scripts for determining if the steps are performed.
     */
    protected StepPreConditionScript shouldTag;
    protected StepPreConditionScript shouldCleanup;
    
    /**
     * The start status for the change history. This is a transient version of 
     * the object.
     */
    private transient Status changeLogStartStatus = null;
    
    /**
     * The start status for the change history. This is a persistent handle to
     * the persistent object.
     */
    protected Handle changeLogStartStatusHandle = null;

    /**
     * Script that evaluates to the change history start status, if any.
     */
    private String changeLogStartStatusScript = null;

    /**
     * Job constructor
     * @param project - the project to which this job template belongs
     */
    public BuildJobTemplate(Project project) {
        // Fixed for the object's life; decides whether folder or project is used when generating a
        // job.
        this.isLibrary = false;
        this.project = project;
        // Source type and lifecycle model are copied from the project once, here; later changes on
        // the project are not seen by this template. project must be non-null.
        this.sourceConfigType = project.getSourceConfigType();
        this.lcm = project.getLifeCycleModel();
    }

    /**
     * Job constructor
     * @param folder - the folder to which this job template belongs
     */
    public BuildJobTemplate(Folder folder, Class<? extends SourceConfig> sourceConfigType, 
            LifeCycleModel lcm) {
        this.isLibrary = true;
        this.folder = folder;
        this.sourceConfigType = sourceConfigType;
        this.lcm = lcm;
    }


    public boolean isLibrary() {
        return isLibrary;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LifeCycleModel getLifeCycleModel() {
        return lcm;
    }

    public void setLifeCycleModel(LifeCycleModel lcm) {
        this.lcm = lcm;
    }

    /**
     * Returns the type of the build job template's source configuration.
     * @return the type of the build job template's source configuration.
     */
    public Class<? extends SourceConfig> getSourceConfigType() {
        return this.sourceConfigType;
    }
    
    /**
     * Sets the type of the build job template's source configuration.
     * @param sourceConfigType
     */
    public void setSourceConfigType(Class<? extends SourceConfig> sourceConfigType) {
        this.sourceConfigType = sourceConfigType;
    }

    public void setStampStyle(StampStyle stampStyle) {
        // Keeps the handle and the cached object in step, so getStampStyle needs no dereference.
        this.stampStyleHandle = new Handle(stampStyle);
        this.stampStyle = stampStyle;
    }

    public void setStampStyle(Handle stampStyleHandle) {
        this.stampStyleHandle = stampStyleHandle;
        this.stampStyle = null;
    }

    public StampStyle getStampStyle() {
        // Dereferences the handle once and caches the result for later calls.
        if (this.stampStyle == null && this.stampStyleHandle != null) {
            this.stampStyle = (StampStyle) this.stampStyleHandle.dereference();
        }

        return this.stampStyle;
    }
    
    /**
     * @param shouldTag The shouldTag to set.
     */
    public void setShouldTag(StepPreConditionScript shouldTag) {
        this.shouldTag = shouldTag;
    }

    /**
     * @return Returns the shouldTag.
     */
    public StepPreConditionScript getShouldTag() {
        return shouldTag;
    }

    /**
     * @param shouldCleanup The shouldCleanup to set.
     */
    public void setShouldCleanup(StepPreConditionScript shouldCleanup) {
        this.shouldCleanup = shouldCleanup;
    }

    /**
     * @return Returns the shouldCleanup.
     */
    public StepPreConditionScript getShouldCleanup() {
        return shouldCleanup;
    }

    public void setChangeLogStartStatus(Handle statusHandle) {
        this.changeLogStartStatusHandle = statusHandle;
        // Drops the cached status so the next get dereferences the new handle.
        this.changeLogStartStatus = null;
    }

    public void setChangeLogStartStatus(Status status) {
        this.changeLogStartStatus = status;
        // Passing null clears both the cached status and the handle.
        if (status != null) {
            this.changeLogStartStatusHandle = new Handle(status);
        }
        else {
            this.changeLogStartStatusHandle = null;
        }
    }

    public Status getChangeLogStartStatus() {
        // Dereferences the handle once and caches the result for later calls.
        if (changeLogStartStatus == null && changeLogStartStatusHandle != null) {
            changeLogStartStatus = (Status) changeLogStartStatusHandle.dereference();
        }

        return changeLogStartStatus;
    }

    public void setChangeLogStartStatusScript(String script) {
        this.changeLogStartStatusScript = script;
    }

    public String getChangeLogStartStatusScript() {
        return changeLogStartStatusScript;
    }
    
    /**
     * Disallow adding a step directly.
     * @param step StepConfig
     */
    public void addStep(StepConfig step) {
        // Always throws; steps enter a template only through the builder and publisher lists.
        throw new IllegalStateException("Not allowed to set Steps in BuildConfig");
    }

    /**
     * Inserts a builder step config at the given index.
     * 
     * @param index The index to insert at, with 0 indicating the beginning.
     * @param builderStepConfig The StepConfig to add.
     */
    public void addBuilderStepConfig(int index, StepConfig builderStepConfig) {
        // index must be between 0 and the list size inclusive, or the list throws
        // IndexOutOfBoundsException.
        builderStepConfigList.add(index, builderStepConfig);
    }
    
    /**
     * Appends a builder step config.
     * 
     * @param builderStepConfig The StepConfig to add.
     */
    public void addBuilderStepConfig(StepConfig builderStepConfig) {
        builderStepConfigList.add(builderStepConfig);
    }

    /**
     * Remove a builder step config.
     * 
     * @param index The index of the step config to remove.
     */
    public void removeBuilderStepConfig(int index) {
        // An index outside the list throws IndexOutOfBoundsException; there is no silent ignore as
        // with the move methods.
        builderStepConfigList.remove(index);
    }

    /**
     * Moves the step config 1 position up.  Does nothing if the move
     * can't be made.
     * 
     * @param index The index of a step config to move up by 1.
     */
    public void moveBuilderStepConfigUp(int index) {
        // Index 0 and out-of-range indexes are ignored. For example, index 2 in a list of 4 moves
        // that element to index 1.
        if (0 < index && index < builderStepConfigList.size()) {
            builderStepConfigList.add(index-1, builderStepConfigList.remove(index));
        }
    }

    /**
     * Moves the step config 1 position down.  Does nothing if the move
     * can't be made.
     * 
     * @param index The index of a step config to move down by 1.
     */
    public void moveBuilderStepConfigDown(int index) {
        // The last index cannot move down. On an empty list the bound is -1, so every index is
        // ignored.
        if (0 <= index && index < builderStepConfigList.size()-1) {
            builderStepConfigList.add(index+1, builderStepConfigList.remove(index));
        }
    }

    /**
     * Checks by identity, not equality.
     * 
     * @param builderStepConfig The builder step config to search for.
     * @return True if the build config contains the exact builder
     *         step config provided.
     */
    public boolean hasBuilderStepConfig(StepConfig builderStepConfig) {
        Iterator<StepConfig> iterator = builderStepConfigList.iterator();
        boolean answer = false;
        
        // Stops at the first identical reference; an equal but distinct config does not match.
        while (iterator.hasNext() && !answer) {
            StepConfig curSC = iterator.next();
            if (curSC == builderStepConfig) {
                answer = true;
            }
        }
        
        return answer;
    }
    
    /**
     * Gets the builder steps for this buildConfig.
     *
     * @return StepConfig[] the steps
     */
    public StepConfig[] getBuilderStepConfigArray() {
        // The returned array is new, so changing it does not alter the list, but its elements are
        // the same step objects.
        StepConfig[] result = new StepConfig[this.builderStepConfigList.size()];
        this.builderStepConfigList.toArray(result);
        return result;
    }

    /**
     * Inserts a publisher step config at the given index.
     * 
     * @param index The index to insert at, with 0 indicating the beginning.
     * @param publisherStepConfig The StepConfig to add.
     */
    public void addPublisherStepConfig(int index, StepConfig publisherStepConfig) {
        // index must be between 0 and the list size inclusive, or the list throws
        // IndexOutOfBoundsException.
        publisherStepConfigList.add(index, publisherStepConfig);
    }
    
    /**
     * Appends a publisher step config.
     * 
     * @param publisherStepConfig The StepConfig to add.
     */
    public void addPublisherStepConfig(StepConfig publisherStepConfig) {
        publisherStepConfigList.add(publisherStepConfig);
    }

    /**
     * Moves the step config 1 position up.  Does nothing if the move
     * can't be made.
     * 
     * @param index The index of a step config to move up by 1.
     */
    public void movePublisherStepConfigUp(int index) {
        // Same rule as the builder list: index 0 and out-of-range indexes are ignored.
        if (0 < index && index < publisherStepConfigList.size()) {
            publisherStepConfigList.add(index-1, publisherStepConfigList.remove(index));
        }
    }

    /**
     * Moves the step config 1 position down.  Does nothing if the move
     * can't be made.
     * 
     * @param index The index of a step config to move down by 1.
     */
    public void movePublisherStepConfigDown(int index) {
        // Same rule as the builder list: the last index and any index on an empty list are
        // ignored.
        if (0 <= index && index < publisherStepConfigList.size()-1) {
            publisherStepConfigList.add(index+1, publisherStepConfigList.remove(index));
        }
    }
    
    /**
     * Remove a publisher step config.
     * 
     * @param index The index of the step config to remove.
     */
    public void removePublisherStepConfig(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        publisherStepConfigList.remove(index);
    }

    /**
     * Gets the publisher steps for this buildConfig.
     *
     * @return StepConfig[] the steps
     */
    public StepConfig[] getPublisherStepConfigArray() {
        StepConfig[] result = new StepConfig[this.publisherStepConfigList.size()];
        this.publisherStepConfigList.toArray(result);
        return result;
    }

    public boolean hasPublisherStepConfig(StepConfig pubStepConfig) {
        Iterator<StepConfig> iterator = publisherStepConfigList.iterator();
        boolean answer = false;
        
        // Compares by identity and stops at the first match, the same as hasBuilderStepConfig.
        while (iterator.hasNext() && !answer) {
            StepConfig curSC = iterator.next();
            if (curSC == pubStepConfig) {
                answer = true;
            }
        }
        
        return answer;
    }

    public GenericJobConfig createGenericJobConfig() throws StepConfigException {
        GenericJobConfig result = null;
        
        // Only the library branch copies the lifecycle model and source type. A project job is
        // built from the project alone.
        if (isLibrary()) {
            result = new GenericJobConfig(this.folder);
            result.setLifeCycleModel(this.lcm);
            result.setSourceConfigType(this.sourceConfigType);
        }
        else {
            result = new GenericJobConfig(this.project);
        }
        
        result.setName(getName());
        result.setDescription(getDescription());
        
        StepConfig[] stepConfigs = getStepConfigArray();
        for (StepConfig stepConfig : stepConfigs) {
            // Each step is duplicated so the generated job does not share step objects with this
            // template. Later edits to the template's lists then leave existing jobs untouched.
            result.addStep(stepConfig.duplicate());
        }
        
        return result;
    }

    /**
     * Builds the full step sequence for a generated job. With a source type set, the order is:
     * type-specific setup, cleanup, checkout, change log, stamp, dependency resolution, builder
     * steps, label, publisher steps, type-specific teardown, then the two status assignments.
     * shouldCleanup, shouldTag and the lifecycle model must be non-null on that path.
     */
    protected StepConfig[] getStepConfigArray() throws StepConfigException {
        StepConfig[] result = null;
        ArrayList<StepConfig> stepList = new ArrayList<StepConfig>();

        if (this.sourceConfigType != null) {
            // Create a perforce clientspec step if this is a perforce job.
            if (PerforceSourceConfig.class.equals(this.sourceConfigType)) {
                // Create the client spec.
                PerforceCreateClientspecStepConfig createClientspec = 
                        new PerforceCreateClientspecStepConfig();
                stepList.add(createClientspec);
                
                // Add the getClientInfo step
                PerforceGetClientInfoStepConfig infoStep = 
                        new PerforceGetClientInfoStepConfig();
                stepList.add(infoStep);
            }
        
            if (ClearCaseSourceConfig.class.equals(this.sourceConfigType)) {
                // Lock the clearcase views
                CCLockStepConfig lockStep = 
                        new CCLockStepConfig();
                stepList.add(lockStep);
            }
            
            // Cleanup is added only when the script's id equals ALWAYS_ID. Any other id, NEVER
            // included, leaves the step out entirely rather than adding it with a precondition.
            Long shouldCleanupId = this.shouldCleanup.getId();
            
            if (shouldCleanupId.equals(StepPreConditionScript.ALWAYS_ID)) {
                try {
                    // Any Throwable from the factory is swallowed, so a source type with no
                    // cleanup support simply yields no cleanup step.
                    CleanupStepConfig cleanupStep = CleanupStepConfig.create(this.sourceConfigType);
                    stepList.add(cleanupStep);
                }
                // No cleanup step is added if one can't be created for this source type
                catch (Throwable t) {}
            }
            
            log.debug("sourceConfigType: " + this.sourceConfigType);
            
            try {
                // As with cleanup, a failure here silently omits the checkout step. The later
                // steps are still generated.
                PopulateWorkspaceStepConfig checkoutStep = PopulateWorkspaceStepConfig.create(this.sourceConfigType);
                stepList.add(checkoutStep);
            }
            // No checkout step is added if one can't be created for this source type
            catch (Throwable t1) {}
            
            // Unlike cleanup and checkout, this factory is not guarded, so a StepConfigException
            // from it propagates to the caller. The step is always created but added only if a
            // start status or script is set.
            GetChangelogStepConfig changeLogStepConfig = GetChangelogStepConfig.create(this.sourceConfigType);
            
            // A fixed start status takes priority over the script. When both are null, the job
            // gets no change log step.
            if (getChangeLogStartStatus() != null) {
                changeLogStepConfig.setStartStatus(getChangeLogStartStatus());
                stepList.add(changeLogStepConfig);
            }
            else if (getChangeLogStartStatusScript() != null) {
                changeLogStepConfig.setStartStatusScript(getChangeLogStartStatusScript());
                stepList.add(changeLogStepConfig);
            }
            
            if (getStampStyle() != null) {
                StampStepConfig stepConfig = new StampStepConfig();
                stepConfig.setStampStyle(getStampStyle());
                stepList.add(stepConfig);
            }
            
            // Added unconditionally, after checkout and stamping and before the user's builder
            // steps.
            stepList.add(new ResolveDependencyArtifactsStepConfig());
            stepList.addAll(this.builderStepConfigList);
            
            // Any id other than NEVER_ID adds a label step that carries shouldTag as its own
            // precondition, so the tag decision is left to run time. A null from the factory means
            // the source type has no label step.
            if (!shouldTag.getId().equals(StepPreConditionScript.NEVER_ID)) {
                LabelStepConfig labelStep = LabelStepConfig.create(this.sourceConfigType);

                if (labelStep != null) {
                    labelStep.setPreConditionScript(shouldTag);
                    stepList.add(labelStep);
                }
            }
            
            stepList.addAll(this.publisherStepConfigList);
            
            if (PerforceSourceConfig.class.equals(this.sourceConfigType)) {
                // Destroy the client spec
                PerforceDeleteClientspecStepConfig deleteClientspec = 
                    new PerforceDeleteClientspecStepConfig();
                stepList.add(deleteClientspec);
            }
            
            if (ClearCaseSourceConfig.class.equals(this.sourceConfigType)) {
                // Unlock the clearcase views
                CCUnlockStepConfig unlockStep = new CCUnlockStepConfig();
                // The lock taken at the start is released under the ALWAYS precondition, so this
                // step is not skipped when earlier steps fail.
                unlockStep.setPreConditionScript(StepPreConditionScript.ALWAYS);
                stepList.add(unlockStep);
            }
            
            if (AccurevSourceConfig.class.equals(this.sourceConfigType)) {
                // Remove the workspace.
                AccurevRemoveWorkspaceStepConfig removeWorkspaceStep = new AccurevRemoveWorkspaceStepConfig();
                // Uses the ALWAYS precondition, so the workspace is removed whatever the outcome
                // of earlier steps.
                removeWorkspaceStep.setPreConditionScript(StepPreConditionScript.ALWAYS);
                stepList.add(removeWorkspaceStep);
            }
            
            
            // Assign status steps
            Status successStatus = this.lcm.getStatusGroup().getSuccessStatus();
            AssignStatusStepConfig assignSuccessStep = new AssignStatusStepConfig(successStatus);
            assignSuccessStep.setName("Assign Status - Success");
            assignSuccessStep.setPreConditionScript(StepPreConditionScript.ALL_PRIOR_SUCCESS);
            stepList.add(assignSuccessStep);

            Status failureStatus = this.lcm.getStatusGroup().getFailureStatus();
            AssignStatusStepConfig assignFailureStep = new AssignStatusStepConfig(failureStatus);
            assignFailureStep.setName("Assign Status - Failure");
            assignFailureStep.setPreConditionScript(StepPreConditionScript.ANY_PRIOR_FAILURE);
            stepList.add(assignFailureStep);
        }
        else {
            // Just add the other steps.
            stepList.addAll(builderStepConfigList);
            stepList.addAll(publisherStepConfigList);
        }
        
        log.debug("getStepConfigArray() stepList: " + stepList);
        
        result = new StepConfig[stepList.size()];
        stepList.toArray(result);
        
        return result;
    }
    
    /**
     * @param filter The agent filter to set.
     */
    public void setAgentFilter(AgentFilter filter) {
        this.filter = filter;
    }

    /**
     * @return The agent filter.
     */
    public AgentFilter getAgentFilter() {
        return this.filter;
    }
    
    /**
     * @param number The agent number to set.
     */
    public void setAgentQuantity(Integer number) {
        this.numberOfAgents = number;
    }

    /**
     * @return The agent number.
     */
    public Integer getAgentQuantity() {
        return this.numberOfAgents;
    }

}
