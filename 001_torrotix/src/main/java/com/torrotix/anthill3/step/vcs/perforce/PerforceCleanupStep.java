/*
 * Runs the workspace cleanup command on the agent for a Perforce source. It runs only after an
 * earlier step has put a working directory in the session, and only when the source config asks
 * for cleanup. The source config is read from the job trace's build profile and cast to the
 * Perforce type, and the command comes from the shared command builder.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.perforce.PerforceCleanupStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.perforce.PerforceCleanupCommand;

public class PerforceCleanupStep 
extends CleanupStep {

    private static final long serialVersionUID = 3196405018212989405L;

    public PerforceCleanupStep(PerforceCleanupStepConfig stepConfig) {
    }

    /**
     * The cast assumes the build profile's source config is a Perforce one; any other type raises
     * ClassCastException here.
     */
    public PerforceSourceConfig getPerforceSourceConfig(JobTrace jobTrace) {
        return (PerforceSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform()
    throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        Path workDirPath = WorkDirPath.getPath();
        // A null path means no earlier step stored the working directory, so the step fails rather
        // than cleaning an unknown location.
        if (workDirPath == null) {
            throw new CommandException("Working Directory not in session, run GetClientInfo step first!");
        }
        WorkDirPath.setPath(workDirPath);

        // When cleanup is switched off, the step returns without running any command.
        if (getPerforceSourceConfig(jobTrace).getCleanupWorkspace()) {
            PerforceCommandBuilder commandBuilder = PerforceCommandBuilder.getInstance();
            PerforceCleanupCommand command = 
                commandBuilder.buildPerforceCleanupCommand(this.getPerforceSourceConfig(jobTrace),
                        workDirPath, getJob().getJobTrace());
            getExecutor().execute(command, "cleanup", getAgent());
        }
    }
}
