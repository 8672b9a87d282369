/*
 * Finds which users changed each TFS module between the base class's start date and the workspace
 * date. It runs one get-users command per module on the step's agent and records each returned
 * user-to-date map through the base class. Unlike the change-log step, it writes no files and
 * stores nothing in the session.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.tfs.TfsGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.tfs.TfsGetUsersCommand;

import java.util.Date;

public class TfsGetUsersStep extends GetUsersStep {
    
    private static final long serialVersionUID = 1L;


    /**
     * The cast requires the build profile's source config to be a TfsSourceConfig, otherwise
     * ClassCastException.
     */
    private static TfsSourceConfig getSourceConfig(JobTrace jobTrace) {
        return (TfsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    

    /**
     * The step config is ignored; modules and dates come from the source config, the base class
     * and WorkspaceDate.
     */
    public TfsGetUsersStep(TfsGetUsersStepConfig stepConfig) {
        //nothing to do
    }

    /**
     * @see com.torrotix.anthill3.step.vcs.GetUsersStep#perform()
     */
    @Override
    public void perform()
    throws CommandException {
        
        TfsCommandBuilder commandBuilder = TfsCommandBuilder.getInstance();
        StepExecutor executor = getExecutor();
        
        JobTrace jobTrace = executor.getJobTrace();
        
        // The window runs from the base class's start date to the workspace date, and the same two
        // dates are used for every module.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();
        

        TfsSourceConfig sourceConfig = getSourceConfig(jobTrace);
        Agent agent = getAgent();

        TfsModule[] moduleArray = sourceConfig.getModuleArray();

        // One command per module, named with its index, such as "get-users-0". An empty module
        // array runs nothing.
        for (int i = 0; i < moduleArray.length; i++) {
            TfsModule module = moduleArray[i];
            
            TfsGetUsersCommand command 
                = commandBuilder.buildGetUsersCommand(
                    sourceConfig, module, startDate, endDate);
            
            String commandName = "get-users-" + i;
            ChangeLogSummary summary 
                = (ChangeLogSummary)executor.execute(command, commandName, agent);
            
            // The summary is used only for its user-to-date map; each module's users are recorded
            // in turn.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
