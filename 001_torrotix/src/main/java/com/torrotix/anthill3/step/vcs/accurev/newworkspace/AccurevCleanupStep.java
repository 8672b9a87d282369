/*
 * Runs an AccuRev cleanup command on the agent in the working directory of the build profile's
 * source config. perform builds the directory path from the config's work-dir script and publishes
 * it through WorkDirPath. It then has the command builder create the cleanup command for that
 * path, and executes it under the name "cleanup" on the step's agent.
 */
package com.torrotix.anthill3.step.vcs.accurev.newworkspace;

import com.torrotix.anthill3.command.vcs.accurev.newworkspace.AccurevCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevCleanupStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevCleanupCommand;

public class AccurevCleanupStep extends CleanupStep {
    
    public AccurevCleanupStep(AccurevCleanupStepConfig stepConfig) {
    }

    /**
     * The cast assumes the profile's source config is an AccurevSourceConfig, and any other type
     * throws ClassCastException.
     */
    public AccurevSourceConfig getAccurevSourceConfig(JobTrace jobTrace) {
        return (AccurevSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        AccurevSourceConfig sourceConfig = getAccurevSourceConfig(jobTrace);
        
        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Publishing the path here lets the AccuRev change-log, users and label steps read the
        // same directory through WorkDirPath.getPath, so this has to run before them.
        WorkDirPath.setPath(workDirPath);

        AccurevCommandBuilder commandBuilder = AccurevCommandBuilder.getInstance();
        AccurevCleanupCommand cleanupCommand = commandBuilder.bulidAccurevCleanupCmd(workDirPath);
        getExecutor().execute(cleanupCommand, "cleanup", getAgent());
    }
}
