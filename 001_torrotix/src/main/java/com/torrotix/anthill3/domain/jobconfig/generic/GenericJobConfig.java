/*
 * Keeps a job's ordered list of step configs, with each step's sequence number kept equal to its
 * list position by the mutators, and handles storing, deleting and copying the job. Every list
 * operation first calls initStepList, which loads the list lazily: a new job starts empty, and a
 * stored job reads its steps from StepConfigFactory. Each mutator marks the job dirty and
 * renumbers the steps it shifts, while the array getters hand out fresh arrays, filtered by active
 * flag or run mode where asked. store saves the job and then its new steps, and duplicate builds a
 * copy under the same project or folder.
 */
package com.torrotix.anthill3.domain.jobconfig.generic;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Permission;
import com.torrotix.anthill3.domain.security.PermissionFactory;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class GenericJobConfig extends JobConfig {
    private static final long serialVersionUID = 4272406632845321197L;

    //----------------------------------------------------------------------------------------------
    // Logger
    //----------------------------------------------------------------------------------------------
    private static final Logger log = Logger.getLogger(GenericJobConfig.class);

    /**
     * Null until initStepList first runs, and store relies on this to skip the steps when the list
     * was never loaded.
     */
    private List<StepConfig> stepList = null;

    /**
     * GenericJobConfig constructor
     * @param folder Folder
     */
    public GenericJobConfig(Folder folder) {
        super(folder);
    }
    
    /**
     * GenericJobConfig constructor
     * @param project Project
     */
    public GenericJobConfig(Project project) {
        super(project);
    }
    
    public GenericJobConfig(boolean isNew) {
        super(isNew);
    }
    

    /**
     * @see com.torrotix.anthill3.domain.jobconfig.JobConfig#addStep(int, com.torrotix.anthill3.domain.step.StepConfig)
     */
    public void addStep(int index, StepConfig step) {
        initStepList();
        // An index equal to the size appends. Anything outside 0..size throws before the job is
        // marked dirty, so a bad call changes nothing.
        if (index >= 0 && index <= stepList.size()) {
            setDirty();
            stepList.add(index, step);
            
            step.setJobConfig(this);
            step.setSeq(index);
            
            // Renumbers the shifted tail: with three steps, addStep(1, s) gives s seq 1 and gives
            // the former steps at 1 and 2 seq 2 and 3.
            for (int i = index + 1; i < stepList.size(); i++) {
                stepList.get(i).setSeq(i);
            }
        }
        else {
            throw new IllegalArgumentException("Invalid step index specified: " + index);
        }
    }
    
    public void addStep(StepConfig step) {
        initStepList();
        setDirty();
        stepList.add(step);
        
        step.setJobConfig(this);
        // The appended step's seq is its new position, so the first step added to an empty list
        // gets 0.
        step.setSeq(stepList.size() - 1);
    }

    public void removeStep(int index) {
        initStepList();
        setDirty();
        // An index outside the list makes ArrayList.remove throw IndexOutOfBoundsException.
        StepConfig config = stepList.remove(index);
        
        if (config != null) {
            // The removed step is deleted, not just detached from the job.
            config.delete();
        }
        
        // Closes the gap: removing index 1 of four steps renumbers the former steps 2 and 3 to 1
        // and 2.
        for (int i = index; i < stepList.size(); i++) {
            stepList.get(i).setSeq(i);
        }
    }
    
    public void removeStep(StepConfig config) {
        initStepList();
        setDirty();
        // indexOf and remove match by equals and act on the first match, whereas hasStepConfig
        // compares by reference.
        int index = stepList.indexOf(config);
        
        if (stepList.remove(config)) {
            config.delete();
        }
        
        // Only resequence when the step was actually part of this job
        if (index >= 0) {
            for (int i = index; i < stepList.size(); i++) {
                stepList.get(i).setSeq(i);
            }
        }
    }
    
    public void moveStepUp(int index) {
        initStepList();
        // Verify the index value is okay (it can't be 0, since that step can't move up).
        if (index > 0 && stepList.size() > index) {
            setDirty();
            // Move the step one index up...
            // Need to update the sequence number
            StepConfig above = stepList.get(index - 1);
            StepConfig below = stepList.get(index);
            // The sequence numbers are swapped before the list itself. For index 2, the step at 1
            // gets seq 2 and the step at 2 gets seq 1, and then that step is taken from position 2
            // and reinserted at 1. An index at or past the end is ignored without error.
            above.setSeq(index);
            below.setSeq(index - 1);

            stepList.add(index - 1, stepList.remove(index));
        }
    }

    public void moveStepDown(int index) {
        // Moving step i down is the same swap as moving step i+1 up, and for the last step i+1
        // equals the size, so moveStepUp ignores it.
        moveStepUp(index + 1);
    }
    
    public void moveStep(int curIndex, int newIndex) {
        initStepList();
        if (curIndex == newIndex) {
            return;
        }
        // Verify the index values is okay
        if (curIndex >= 0 && newIndex >= 0 && stepList.size() > curIndex && stepList.size() > newIndex) {
            // Out-of-range indexes are silently ignored. The step travels one swap at a time:
            // moving 3 to 1 calls moveStepUp(3) then moveStepUp(2), and moving 1 to 3 calls
            // moveStepDown(1) then moveStepDown(2).
            if (curIndex > newIndex) {
                // Move the step up a number of times
                for (int i = 0; i < curIndex - newIndex; i++) {
                    moveStepUp(curIndex - i);
                }
            }
            else {
                // Move the step down a number of times
                for (int i = 0; i < newIndex - curIndex; i++) {
                    moveStepDown(curIndex + i);
                }
            }
        }
    }
    
    /**
     * Indicates whether the specified step config is in this job config (at any index)
     * @param stepConfig
     * @return
     */
    public boolean hasStepConfig(StepConfig stepConfig) {
        initStepList();
        boolean answer = false;
        
        for (StepConfig curSC : stepList) {
            // Compares by reference, so an equal but distinct StepConfig object is not found, and
            // the loop scans the whole list without stopping early.
            if (curSC == stepConfig) {
                answer = true;
            }
        }
        
        return answer;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.jobconfig.JobConfig#getStepConfigArray()
     */
    public synchronized StepConfig[] getStepConfigArray() {
        initStepList();
        
        // Returns a fresh array in list order, so changing it does not reorder the job's steps.
        StepConfig[] result = new StepConfig[stepList.size()];
        stepList.toArray(result);
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.jobconfig.JobConfig#getActiveStepConfigArray()
     */
    public synchronized StepConfig[] getActiveStepConfigArray() {
        initStepList();
        List<StepConfig> activeStepList = new ArrayList<StepConfig>();
        
        for (StepConfig stepConfig : stepList) {
            if (stepConfig.isActive()) {
                activeStepList.add(stepConfig);
            }
        }
        
        return activeStepList.toArray(new StepConfig[activeStepList.size()]);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.jobconfig.JobConfig#getRunnableStepConfigArray(com.torrotix.anthill3.domain.jobconfig.JobConfig.RunMode)
     */
    public synchronized StepConfig[] getRunnableStepConfigArray(RunMode runMode) {
        if (log.isDebugEnabled()) {
            log.debug("Getting step configs for mode " + runMode);
        }

        List<StepConfig> result = new ArrayList<StepConfig>();
        initStepList();
        
        for (StepConfig stepConfig : stepList) {
            // Because && binds tighter than ||, an active step runs in NORMAL mode unless it is
            // preflight-only, and runs in PREFLIGHT mode only if runInPreflight is set. Any other
            // mode selects nothing. A step with runInPreflight true and runInPreflightOnly false
            // is returned in both modes.
            boolean runnable = stepConfig.isActive() 
                    && (runMode == RunMode.NORMAL && !stepConfig.isRunInPreflightOnly()
                            || runMode == RunMode.PREFLIGHT && stepConfig.isRunInPreflight());

            if (log.isDebugEnabled()) {
                log.debug("Step " + stepConfig);
                log.debug("   active? " + stepConfig.isActive());
                log.debug("   runInPreflight? " + stepConfig.isRunInPreflight());
                log.debug("   runInPreflightOnly? " + stepConfig.isRunInPreflightOnly());
                log.debug("   runnable? " + runnable);
            }

            if (runnable) {
                result.add(stepConfig);
            }
        }

        return result.toArray(new StepConfig[result.size()]);
    }
    
    /**
     * Returns the name of this job config.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return getName();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.jobconfig.JobConfig#getMaterializedReferenceArray()
     */
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Only the inherited project field is reported, and it is read directly rather than
        // through getProject.
        helper.addIfNotNull(project);
        return helper.getArray();
    }

    public void preStore() {
        
    }
    
    @Override
    public void store() {
        // The job is stored before its steps, and only steps that are still new are stored here.
        super.store();
        
        if (stepList != null) {
            for (StepConfig config : stepList) {
                if (config.isNew()) {
                    config.store();
                }
            }
        }
    }

    public void postRestore() {
        // Clears the project field after a restore, so getMaterializedReferenceArray reports no
        // project until the field is set again.
        this.project = null;
    }
    /** 
     * @see com.torrotix.anthill3.domain.jobconfig.JobConfig#delete()
     */
    public void delete() {
        super.delete();
        
        Project project = getProject();
        if (project != null) {
            // After the inherited delete, removes this job from its project's generic job configs.
            project.removeGenericJobConfig(this);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.jobconfig.JobConfig#duplicate()
     */
    public JobConfig duplicate() {
        GenericJobConfig result = null;
        
        if (log.isTraceEnabled()) { log.trace("Begin duplicate"); }
        try {
            
            if (getProject() != null) {
                // The copy goes into the same project, or into the same folder when there is no
                // project.
                result = new GenericJobConfig(getProject());
            }
            else {
                result = new GenericJobConfig(getFolder());
            }
            
            if (log.isTraceEnabled()) { log.trace("Begin duplicate stepconfigs"); }
            try {
                StepConfig[] stepConfigs = getStepConfigArray();
                for (StepConfig stepConfig : stepConfigs) {
                    // Steps are duplicated in order and appended, so the copies get seq 0 to n-1
                    // whatever the originals held.
                    result.addStep(stepConfig.duplicate());
                }
            }
            finally {
                if (log.isTraceEnabled()) { log.trace("End duplicate stepconfigs"); }
            }
        
            copyCommonAttributes(result);
            
            // Only a job config without a project is stored right away
            if (getProject() == null) {
                try {
                    if (log.isTraceEnabled()) { log.trace("Begin store"); }

                    try {
                        result.store();
                    }
                    finally {
                        log.trace("End store");
                    }
                    
                    if (log.isTraceEnabled()) { log.trace("Begin duplicate permissions"); }
                    try {
                        // set the permissions to those of the job config being copied
                        Resource resource = ResourceFactory.getInstance().restoreForPersistent(this);
                        // Each permission on this job's resource is recreated with the same action
                        // and role on the copy's resource.
                        final Permission[] permissions = PermissionFactory.getInstance().restoreAllForResource(resource);
                        
                        for (Permission oldPermission : permissions) {
                            Permission permission = new Permission(result.resource, oldPermission.getAction(),
                                    oldPermission.getRole());
                            permission.store();
                        }
                    }
                    finally {
                        if (log.isTraceEnabled()) { log.trace("End dupicate permissions"); }
                    }                    
                }
                catch (PersistenceException e) {
                    // Checked persistence failures surface as PersistenceRuntimeException, since
                    // duplicate declares no checked exceptions.
                    throw new PersistenceRuntimeException(e.getMessage(), e);
                }
            }
        }
        finally {
            if (log.isTraceEnabled()) { log.trace("End duplicate"); }
        }
        
        return result;
    }
    
    /**
     * Lazily loads the step list, restoring it for persisted job configs.
     */
    private void initStepList() {
        if (stepList == null) {
            if (isNew()) {
                stepList = new ArrayList<StepConfig>();
            }
            else {
                try {
                    StepConfigFactory factory = StepConfigFactory.getInstance();
                    StepConfig[] result = factory.restoreAllForJobConfig(this);
                    // The restored array is wrapped in a new ArrayList because Arrays.asList is
                    // fixed-size, and the add and remove calls above would throw
                    // UnsupportedOperationException on it.
                    stepList = new ArrayList<StepConfig>(Arrays.asList(result));
                }
                catch (PersistenceException e) {
                    // Wrapped as an unchecked exception so that the list accessors need not
                    // declare one.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
}
