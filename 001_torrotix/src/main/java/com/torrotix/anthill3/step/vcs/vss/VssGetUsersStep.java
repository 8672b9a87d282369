/*
 * Collects only repository users, with no changelog files. For each configured VSS module it runs
 * a get-users command over the window from the inherited getStartDate() to the date held by
 * WorkspaceDate. Each result is cast to ChangeLogSummary, and its user-to-date map goes to
 * recordRepositoryUsers. Nothing is written to the session. The working directory is read from
 * WorkDirPath, so it must have been set by an earlier step.
 */
package com.torrotix.anthill3.step.vcs.vss;

import com.torrotix.anthill3.command.vcs.vss.VssCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.source.vss.VssGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.vss.VssGetUsersCommand;

import java.util.Date;

/**
 * Step for recording the repository users of each VSS module
 */
public class VssGetUsersStep extends GetUsersStep {

    private static final long serialVersionUID = 7849675620843928135L;
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public VssGetUsersStep(VssGetUsersStepConfig sc) {
    }
    
    //**********************************************************************************************
    // ACCESSORS / MUTATORS
    //**********************************************************************************************
    public VssSourceConfig getVssSourceConfig(JobTrace trace) {
        return (VssSourceConfig) trace.getBuildProfile().getSourceConfig();
    }
    
    //**********************************************************************************************
    // BUSINESS METHODS
    //**********************************************************************************************
    /**
     * Perform for this Step
     * 
     * @throws CommandException
     */
    public void perform() throws CommandException {
        VssCommandBuilder commandBuilder = VssCommandBuilder.getInstance();
        JobTrace jobTrace = getExecutor().getJobTrace();
        // The start of the window comes from the GetUsersStep base class; the end is the workspace
        // date, and both are shared by all modules.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();

        Path workDirPath = WorkDirPath.getPath();
        // The loop needs a non-null array; an empty one runs no commands.
        VssModule[] vssModuleArray = getVssSourceConfig(jobTrace).getModuleArray();
        
        // Do get-users for each module
        for (int i = 0; i < vssModuleArray.length; i++) {
            VssGetUsersCommand command = commandBuilder.buildVssGetUsersCmd(
                getVssSourceConfig(jobTrace), 
                vssModuleArray[i], 
                startDate, 
                endDate, 
                getJob().getJobTrace(), 
                workDirPath);
            
            // Names run get-Users-0, get-Users-1 and so on, one per module index.
            String cmdName = "get-Users-" + i;
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(
                command, cmdName, getAgent());
            
            // The result must be a ChangeLogSummary or the cast above throws; its users are
            // recorded once for each module in turn.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
