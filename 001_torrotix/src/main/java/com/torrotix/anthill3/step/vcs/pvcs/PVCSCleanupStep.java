/*
 * Cleans the PVCS working directory of a job. perform builds the directory path from the source
 * config's WorkDirScript, stores it with WorkDirPath.setPath so later steps reading
 * WorkDirPath.getPath see the same path, and then runs the cleanup command built for that path on
 * the agent.
 */
package com.torrotix.anthill3.step.vcs.pvcs;

import com.torrotix.anthill3.command.vcs.pvcs.PVCSCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.pvcs.PVCSCleanupStepConfig;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.pvcs.PVCSCleanupCommand;

public class PVCSCleanupStep extends CleanupStep {
    
    /**
     * Constructor
     */
    public PVCSCleanupStep(PVCSCleanupStepConfig stepConfig) {
    }

    private static final long serialVersionUID = 3196405018212989405L;

    
    public PVCSSourceConfig getPVCSSourceConfig(JobTrace jobTrace) {
        return (PVCSSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        WorkDirScript workDirConfig = getPVCSSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Stored before the cleanup runs, so the path stays set even if the cleanup command
        // throws.
        WorkDirPath.setPath(workDirPath);
        
        PVCSCommandBuilder commandBuilder = PVCSCommandBuilder.getInstance();
        // The builder receives the same path that was just stored, keeping the cleaned directory
        // and the recorded one identical.
        PVCSCleanupCommand command = commandBuilder.buildPVCSCleanupCommand(getPVCSSourceConfig(jobTrace), workDirPath);
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
