/*
 * Builds the workspace path from the source config's work-dir script and publishes it through
 * WorkDirPath. The changelog, users and label steps later read that path back with
 * WorkDirPath.getPath(). When the source config's cleanup flag is set and at least one module is
 * configured, a VSS cleanup command is built and run for the first module through the executor on
 * the step's agent. The source config is fetched again from the job trace's build profile each
 * time it is needed.
 */
package com.torrotix.anthill3.step.vcs.vss;

import com.torrotix.anthill3.command.vcs.vss.VssCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.source.vss.VssCleanupStepConfig;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.vss.VssCleanupCommand;

/**
 *  Concrete implementation of the Vss CleanupStep.
 */
public class VssCleanupStep extends CleanupStep {

    private static final long serialVersionUID = 3196405018212989405L;

    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public VssCleanupStep(VssCleanupStepConfig sc) {
    }
    
    //**********************************************************************************************
    // ACCESSORS / MUTATORS
    //**********************************************************************************************
    public VssSourceConfig getVssSourceConfig(JobTrace trace) {
        // The cast requires the build profile's source config to be a VssSourceConfig; any other
        // type throws ClassCastException here.
        return (VssSourceConfig) trace.getBuildProfile().getSourceConfig();
    }
    
    //**********************************************************************************************
    // BUSINESS METHODS
    //**********************************************************************************************
    /**
     * Perform for this Step
     * 
     * @throws CommandException
     */
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        WorkDirScript workDirConfig = getVssSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // The path is published before the cleanup flag is checked, so other steps can read it
        // even when no cleanup runs.
        WorkDirPath.setPath(workDirPath);
        
        VssModule[] vssModuleArray = getVssSourceConfig(jobTrace).getModuleArray();
        
        // Do cleanup
        if (getVssSourceConfig(jobTrace).getCleanup()) {
            // A null or empty module array skips cleanup. Otherwise only index 0 is used: with
            // three modules, only the first module's settings shape the command.
            if (vssModuleArray != null && vssModuleArray.length >= 1) {
                VssCommandBuilder commandBuilder = VssCommandBuilder.getInstance();
                VssCleanupCommand command = commandBuilder.buildVssCleanupCmd(
                    getVssSourceConfig(jobTrace), 
                    vssModuleArray[0], 
                    workDirPath);
                
                // "cleanup" is the name the executor records for this command.
                getExecutor().execute(command, "cleanup", getAgent());
            }
        }
    }
    
}
