/*
 * Releases the project lock by running an unlock-project command on the step's agent. The command
 * is built from the job's source configuration and the working directory in WorkDirPath.
 */
package com.torrotix.anthill3.step.vcs.integrity;

import com.torrotix.anthill3.command.vcs.integrity.IntegrityCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.anthill3.domain.source.integrity.IntegrityUnlockStepConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.integrity.IntegrityUnlockProjectCommand;

public class IntegrityUnlockStep  extends AbstractVcsStep  {
    
    public IntegrityUnlockStep(IntegrityUnlockStepConfig stepConfig) {
    }
  
    public IntegritySourceConfig getIntegritySourceConfig(JobTrace jobTrace) {
        return (IntegritySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        IntegritySourceConfig sourceConfig = getIntegritySourceConfig(jobTrace);
        // Unlike the lock step, this step builds no path when WorkDirPath is empty. The value goes
        // straight to the command builder, so the step relies on an earlier step having set it.
        Path workDirPath  = WorkDirPath.getPath();
        
        IntegrityCommandBuilder commandBuilder = IntegrityCommandBuilder.getInstance();
        IntegrityUnlockProjectCommand command = commandBuilder.buildIntegrityUnlockProjectCmd(sourceConfig, workDirPath);
        getExecutor().execute(command, "unlock", getAgent());
    }
}
