/*
 * Gathers the users who changed each PVCS module between the start date from GetUsersStep and the
 * workspace date, and records them through recordRepositoryUsers. When getStartDate returns null
 * no command is run at all. Otherwise one get-users command per module runs on the agent, named
 * get-users-0, get-users-1 and so on, each against the working directory read from WorkDirPath.
 */
package com.torrotix.anthill3.step.vcs.pvcs;

import com.torrotix.anthill3.command.vcs.pvcs.PVCSCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.source.pvcs.PVCSGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.pvcs.PVCSGetUsersCommand;

import java.util.Date;
import java.util.Map;

public class PVCSGetUsersStep extends GetUsersStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    public PVCSGetUsersStep(PVCSGetUsersStepConfig stepConfig) {
    }
    
    public PVCSSourceConfig getPVCSSourceConfig(JobTrace jobTrace) {
        return (PVCSSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * @throws CommandException
     */
    @Override
    public void perform() throws CommandException {
        getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        Date startDate = getStartDate();
        // A null start date leaves the step without effect; no dates are compared and no users are
        // recorded.
        if (startDate != null) {
            Date endDate = WorkspaceDate.getDate();
            
            PVCSModule[] moduleArray = getPVCSSourceConfig(jobTrace).getModuleArray();
            // With an empty module array the loop is skipped and nothing is recorded even when a
            // start date exists.
            for (int i = 0; i < moduleArray.length; i++) {
                PVCSCommandBuilder commandBuilder = PVCSCommandBuilder.getInstance();
                PVCSGetUsersCommand command = commandBuilder.buildPVCSGetUsersCommand(
                        getPVCSSourceConfig(jobTrace), moduleArray[i], startDate, endDate, 
                        getJob().getJobTrace(), workDirPath);
                String cmdName = "get-users-" + i;
                ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
                // Each summary's user-to-date map is recorded separately, once per module, before
                // the next command runs.
                Map user2DateMap = summary.getUser2DateMap();
                recordRepositoryUsers(user2DateMap);
            }
        }
    }
}
