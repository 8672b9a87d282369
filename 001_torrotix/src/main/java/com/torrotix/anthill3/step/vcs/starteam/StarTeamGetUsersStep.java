/*
 * For each module of the job's source config, gets the user-to-date map covering the span from the
 * step's start date to the workspace date, and passes it to recordRepositoryUsers. There is one
 * command per module, named get-users-i, and it runs on the step's agent with the working
 * directory stored earlier in WorkDirPath. Unlike the change-log step, it writes no files and
 * stores nothing in the session.
 */
package com.torrotix.anthill3.step.vcs.starteam;

import com.torrotix.anthill3.command.vcs.starteam.StarTeamCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.source.starteam.StarTeamGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.starteam.StarTeamGetUsersCommand;

import java.util.Date;
import java.util.Map;

public class StarTeamGetUsersStep extends GetUsersStep {
    private static final long serialVersionUID = 7849675620843928135L;

    public StarTeamGetUsersStep(StarTeamGetUsersStepConfig stepConfigParam) {

    }

    public StarTeamSourceConfig getStarTeamSourceConfig(JobTrace jobTrace) {
    	return (StarTeamSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    @Override
    public void perform() throws CommandException {
        getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        Date startDate = getStartDate();
        
        // Without a start date the step does nothing: no command runs and no users are recorded.
        if (startDate != null) {
            Date endDate = WorkspaceDate.getDate();
            
            StarTeamModule[] moduleArray = 
                getStarTeamSourceConfig(jobTrace).getModuleArray();
            
            // Module i runs under the name get-users-i, so three modules give get-users-0 through
            // get-users-2.
            for (int i = 0; i < moduleArray.length; i++) {
                StarTeamCommandBuilder commandBuilder = StarTeamCommandBuilder.getInstance();
                StarTeamGetUsersCommand command = commandBuilder.buildStarTeamGetUsersCommand(
                        getStarTeamSourceConfig(jobTrace), 
                        moduleArray[i], 
                        startDate, 
                        endDate, 
                        getJob().getJobTrace(),
                        workDirPath);
                
                String cmdName = "get-users-" + i;
                // A result that is not a ChangeLogSummary makes this cast throw
                // ClassCastException.
                ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(
                        command, cmdName, getAgent());
                
                Map user2DateMap = summary.getUser2DateMap();
                recordRepositoryUsers(user2DateMap);
            }
        }
    }
}
