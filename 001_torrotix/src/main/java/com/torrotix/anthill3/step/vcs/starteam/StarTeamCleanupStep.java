/*
 * Runs a cleanup command on the job's working directory. It builds the directory path from the
 * work-dir script of the build profile's source config and stores that path in WorkDirPath. It
 * then hands a cleanup command built for that path to the executor, which runs it on the step's
 * agent.
 */
package com.torrotix.anthill3.step.vcs.starteam;

import com.torrotix.anthill3.command.vcs.starteam.StarTeamCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.starteam.StarTeamCleanupStepConfig;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.starteam.StarTeamCleanupCommand;

public class StarTeamCleanupStep extends CleanupStep {
    private static final long serialVersionUID = 3196405018212989405L;

    public StarTeamCleanupStep(StarTeamCleanupStepConfig stepConfigParam) {

    }
    
    /**
     * Casts the build profile's source config, so a profile whose source config is of another type
     * makes this throw ClassCastException.
     */
    public StarTeamSourceConfig getStarTeamSourceConfig(JobTrace jobTrace) {
    	return (StarTeamSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

@Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        WorkDirScript workDirConfig = getStarTeamSourceConfig(jobTrace).getWorkDirScript();
        
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        
        // The change-log, users and label steps read this path back through WorkDirPath.getPath()
        // instead of building it again.
        WorkDirPath.setPath(workDirPath);

        StarTeamCommandBuilder commandBuilder = StarTeamCommandBuilder.getInstance();
        StarTeamCleanupCommand command = 
            commandBuilder.buildStarTeamCleanupCommand(workDirPath);
        
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
