/*
 * Runs a Mercurial cleanup command against the job's working directory on the agent. perform
 * resolves that directory from the build profile's Mercurial source config. It publishes the path
 * through WorkDirPath so later steps in the same job can read it, then builds the cleanup command
 * for the path and executes it under the name "cleanup".
 */
package com.torrotix.anthill3.step.vcs.mercurial;

import com.torrotix.anthill3.command.vcs.mercurial.MercurialCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.mercurial.MercurialCleanupStepConfig;
import com.torrotix.anthill3.domain.source.mercurial.MercurialSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.mercurial.MercurialCleanupCommand;

public class MercurialCleanupStep extends CleanupStep {

    private static final long serialVersionUID = 3196405018212989405L;

    public MercurialCleanupStep(MercurialCleanupStepConfig config) {
    }

    public MercurialSourceConfig getMercurialSourceConfig(JobTrace jobTrace) {
        // The cast requires the build profile's source config to be a MercurialSourceConfig; any
        // other type throws ClassCastException.
        return (MercurialSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        WorkDirScript workDirConfig = getMercurialSourceConfig(jobTrace).getWorkDirScript();
        // The path comes from the same work-dir script that the populate step resolves, so both
        // start from the same base directory.
        Path workDirPath = PathBuilder.buildPath(workDirConfig);

        // Place the path in a property that other steps can access
        WorkDirPath.setPath(workDirPath);

        MercurialCommandBuilder commandBuilder = MercurialCommandBuilder.getInstance();
        MercurialCleanupCommand command = commandBuilder.buildMercurialCleanupCommand(workDirPath);
        // Any CommandException from the executor propagates out of perform.
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
