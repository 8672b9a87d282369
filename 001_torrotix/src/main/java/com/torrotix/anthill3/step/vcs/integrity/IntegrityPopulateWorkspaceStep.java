/*
 * Brings the sandbox in the working directory up to date. perform makes sure WorkDirPath holds a
 * path, building it from the source configuration's work-dir script when it is absent. It then
 * runs a create-sandbox command whose Boolean result says whether the sandbox is new. Only when it
 * was not new does an update-sandbox command run as well, and both commands run on the step's
 * agent.
 */
package com.torrotix.anthill3.step.vcs.integrity;

import com.torrotix.anthill3.command.vcs.integrity.IntegrityCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.integrity.IntegrityPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.integrity.IntegrityCreateSandboxCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityUpdateSandboxCommand;

public class IntegrityPopulateWorkspaceStep extends PopulateWorkspaceStep {
    private final IntegrityPopulateWorkspaceStepConfig stepConfig;

    public IntegrityPopulateWorkspaceStep(IntegrityPopulateWorkspaceStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public IntegritySourceConfig getIntegritySourceConfig(JobTrace jobTrace) {
        return (IntegritySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        Path workDirPath = null;
        
        workDirPath = WorkDirPath.getPath();
        if (workDirPath == null) {
            WorkDirScript workDirConfig = getIntegritySourceConfig(jobTrace).getWorkDirScript();
            workDirPath = PathBuilder.buildPath(workDirConfig);
            // This is the only step here that sets the path with extra flags: false, plus the
            // config's release-prior-locks setting. When a path already exists, neither flag is
            // applied.
            WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
        }
        
        IntegritySourceConfig sourceConfig = getIntegritySourceConfig(jobTrace);        
        IntegrityCommandBuilder commandBuilder = IntegrityCommandBuilder.getInstance();
        IntegrityCreateSandboxCommand command;

        // create the sandbox and then get the latest
        command = commandBuilder.buildIntegrityCreateSandboxCmd(sourceConfig, workDirPath);
        Boolean isNew = (Boolean)getExecutor().execute(command, "create-sandbox", getAgent());

        // A TRUE result skips the update. FALSE, as when the sandbox already exists from an
        // earlier run in the same directory, adds the update-sandbox command.
        if (isNew.equals(Boolean.FALSE)) {
            IntegrityUpdateSandboxCommand updateSandboxCommand = 
                commandBuilder.buildIntegrityUpdateSandboxCmd(sourceConfig, workDirPath);

            getExecutor().execute(updateSandboxCommand, "update-sandbox", getAgent());
        }
    }
}
