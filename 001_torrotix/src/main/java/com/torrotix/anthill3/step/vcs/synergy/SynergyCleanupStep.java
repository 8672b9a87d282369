/*
 * Runs a Synergy cleanup in the job's working directory. It builds that directory's path from the
 * Synergy source config's work-dir script, publishes the path through WorkDirPath, then runs a
 * cleanup command for that path on the step's agent.
 */
package com.torrotix.anthill3.step.vcs.synergy;

import com.torrotix.anthill3.command.vcs.synergy.SynergyCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.synergy.SynergyCleanupCommand;

public class SynergyCleanupStep extends CleanupStep {
    /**
     * The cast throws ClassCastException when the build profile is not configured with a Synergy
     * source.
     */
    public SynergySourceConfig getSynergySourceConfig(JobTrace jobTrace) {
        return (SynergySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        // get the job trace
        JobTrace jobTrace = getExecutor().getJobTrace();
        //get SynergySourceConfig
        SynergySourceConfig sourceConfig = getSynergySourceConfig(jobTrace);
        //get WorkDirScript from the SynergySourceConfig
        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        //build the Path from the WorkDirScript and store it in WorkDirPath
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // The change-log, users and label steps take their working directory from
        // WorkDirPath.getPath() and do not build it themselves, so the path set here is the one
        // they use.
        WorkDirPath.setPath(workDirPath);
        SynergyCommandBuilder commandBuilder = SynergyCommandBuilder.getInstance();
        //build the command
        SynergyCleanupCommand command =
            commandBuilder.buildSynergyCleanupCmd(sourceConfig, workDirPath);
        //execute the command
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
