/*
 * Removes the TFS workspace tied to the work dir built from the source config's work dir script.
 * It builds a single delete-workspace command from that source config and path and runs it on the
 * step's agent.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.tfs.TfsDeleteWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.tfs.TfsDeleteWorkspaceCommand;

public class TfsDeleteWorkspaceStep extends AbstractVcsStep {
    
    /**
     * The step config is not kept; the source config carries everything the command needs.
     */
    public TfsDeleteWorkspaceStep(TfsDeleteWorkspaceStepConfig stepConfig) {
        // nothing to do
    }
    
    /**
     * The cast requires a TfsSourceConfig in the build profile, otherwise ClassCastException.
     */
    public TfsSourceConfig getSourceConfig(JobTrace jobTrace) {
        return (TfsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }


    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {
        StepExecutor executor = getExecutor();

        TfsCommandBuilder commandBuilder = TfsCommandBuilder.getInstance();

        JobTrace jobTrace = executor.getJobTrace();
        TfsSourceConfig sourceConfig = getSourceConfig(jobTrace);
        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        // Built the same way as in the create-workspace step, so both steps target the same
        // directory when given the same source config.
        Path workDirPath = PathBuilder.buildPath(workDirConfig);

        TfsDeleteWorkspaceCommand command 
                = commandBuilder.buildDeleteWorkspaceCommand(sourceConfig, workDirPath);
        String commandName = "delete-workspace";
        Agent agent = getAgent();
        // The command's return value is ignored; failure appears only as a thrown
        // CommandException.
        executor.execute(command, commandName, agent);
    }
    
}
