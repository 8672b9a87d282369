/*
 * Locks the project for the job by running a lock-project command on the step's agent. perform
 * resolves the source configuration and reuses the working directory in WorkDirPath. If none is
 * set, it builds one from the configuration's work-dir script and stores it there. It then passes
 * the step config's cpid to the command builder.
 */
package com.torrotix.anthill3.step.vcs.integrity;

import com.torrotix.anthill3.command.vcs.integrity.IntegrityCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.integrity.IntegrityLockStepConfig;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.integrity.IntegrityLockProjectCommand;

public class IntegrityLockStep extends AbstractVcsStep {
    /**
     * Source of the cpid for the lock command; perform reads it without a null check.
     */
    private IntegrityLockStepConfig stepConfig = null;

    public IntegrityLockStep(IntegrityLockStepConfig stepConfig) {

        this.stepConfig = stepConfig;
    }

    public IntegritySourceConfig getIntegritySourceConfig(JobTrace jobTrace) {
        return (IntegritySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        IntegritySourceConfig sourceConfig = getIntegritySourceConfig(jobTrace);
        Path workDirPath = null;
        
        workDirPath = WorkDirPath.getPath();
        // Building the path only when it is missing means a lock run after populate uses the same
        // directory. A lock run first sets the path for the steps that follow.
        if (workDirPath == null) {
            WorkDirScript workDirConfig = getIntegritySourceConfig(jobTrace).getWorkDirScript();
            workDirPath = PathBuilder.buildPath(workDirConfig);
            WorkDirPath.setPath(workDirPath);
        }
        
        IntegrityCommandBuilder commandBuilder = IntegrityCommandBuilder.getInstance();
        IntegrityLockProjectCommand command;
        
            command = commandBuilder.buildIntegrityLockProjectCmd(sourceConfig, stepConfig.getCpid(), workDirPath);
            getExecutor().execute(command, "lock", getAgent());
    }
}
