/*
 * Drops the job's sandbox as a cleanup step. perform resolves the source configuration from the
 * job trace, rebuilds the working-directory path from its work-dir script and stores it in
 * WorkDirPath. It then runs a drop-sandbox command, built with the step config's delete method, on
 * the step's agent.
 */
package com.torrotix.anthill3.step.vcs.integrity;

import com.torrotix.anthill3.command.vcs.integrity.IntegrityCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.integrity.IntegrityCleanupStepConfig;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.integrity.IntegrityDropSandboxCommand;

public class IntegrityCleanupStep  extends CleanupStep {
    
    /**
     * Must be non-null before perform runs, since perform reads its delete method without a check.
     */
    public IntegrityCleanupStepConfig stepConfig = null;

    public IntegrityCleanupStep(IntegrityCleanupStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
  
    /**
     * Casts the build profile's source config, so a profile holding any other kind of source
     * config throws ClassCastException here.
     */
    public IntegritySourceConfig getIntegritySourceConfig(JobTrace jobTrace) {
        return (IntegritySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        IntegritySourceConfig sourceConfig = getIntegritySourceConfig(jobTrace);
        Path workDirPath = null;
        
        // The path is rebuilt from the script on every run and replaces whatever WorkDirPath held,
        // unlike the lock and populate steps, which keep an existing path.
        WorkDirScript workDirConfig = getIntegritySourceConfig(jobTrace).getWorkDirScript();
        workDirPath = PathBuilder.buildPath(workDirConfig);
        WorkDirPath.setPath(workDirPath);
        
        IntegrityCommandBuilder commandBuilder = IntegrityCommandBuilder.getInstance();
        IntegrityDropSandboxCommand command;
        
        command = commandBuilder.buildIntegrityDropSandboxCmd(sourceConfig, stepConfig.getDeleteMethod(), workDirPath);
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
