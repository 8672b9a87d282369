/*
 * Collects the users who changed each AccuRev module between the date from getStartDate and the
 * published workspace date, and records them with recordRepositoryUsers. Each module gets its own
 * get-users command, run on the agent in the working directory published through WorkDirPath. This
 * step writes no change-log file and adds nothing to the session.
 */
package com.torrotix.anthill3.step.vcs.accurev.newworkspace;

import com.torrotix.anthill3.command.vcs.accurev.newworkspace.AccurevCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevGetUsersCommand;

import java.util.Date;

public class AccurevGetUsersStep extends GetUsersStep {
    
    public AccurevGetUsersStepConfig stepConfig = null;
    
    public AccurevGetUsersStep(AccurevGetUsersStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public AccurevSourceConfig getAccurevSourceConfig(JobTrace jobTrace) {
        return (AccurevSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        // The start date is computed once and shared by every module. When user data is being
        // recovered it can reach back the full committer stale period.
        Date baseLineDate = getStartDate();
        Date workspaceDate = WorkspaceDate.getDate();
        AccurevSourceConfig sourceConfig = getAccurevSourceConfig(jobTrace);
        
        AccurevModule[] moduleArray = sourceConfig.getModuleArray();
        
        for (int i = 0; i < moduleArray.length; i++) {
            AccurevCommandBuilder commandBuilder = 
                AccurevCommandBuilder.getInstance();
            AccurevGetUsersCommand command = 
                commandBuilder.buildAccurevGetUsersCmd(
                        sourceConfig,
                        moduleArray[i],
                        baseLineDate,
                        workspaceDate,
                        workDirPath);
            
            // Command names follow the module index: get-users-0, get-users-1 and so on.
            String cmdName = "get-users-" + i;
            // The executor's result is cast to ChangeLogSummary, and only its user-to-date map is
            // used.
            ChangeLogSummary res = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
            
            recordRepositoryUsers(res.getUser2DateMap());
        }
    }

}
