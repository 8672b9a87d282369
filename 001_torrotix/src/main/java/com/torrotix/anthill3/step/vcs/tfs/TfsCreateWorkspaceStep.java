/*
 * Creates a TFS workspace for the work dir built from the source config's work dir script. It
 * builds one create-workspace command from the source config and that path and runs it on the
 * step's agent.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.tfs.TfsCreateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.tfs.TfsCreateWorkspaceCommand;

public class TfsCreateWorkspaceStep extends AbstractVcsStep {
    
    /**
     * The step config is ignored; everything the command needs comes from the source config.
     */
    public TfsCreateWorkspaceStep(TfsCreateWorkspaceStepConfig stepConfig) {
        // nothing to do
    }
    
    /**
     * The cast requires the job's source config to be a TfsSourceConfig, otherwise
     * ClassCastException.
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
        // The path comes from the work dir script, not from the WorkDirPath property, so it
        // matches the path the delete-workspace and cleanup steps build.
        Path workDirPath = PathBuilder.buildPath(workDirConfig);

        TfsCreateWorkspaceCommand command = commandBuilder.buildCreateWorkspaceCommand(sourceConfig, workDirPath); 
        String commandName = "create-workspace";
        Agent agent = getAgent();
        // The result is discarded; a failure surfaces only as a thrown CommandException.
        executor.execute(command, commandName, agent);
    }
    
}
