/*
 * Records the repository users active between the step's start date and the workspace date.
 * perform takes the working directory from WorkDirPath and builds a get-users command from the
 * job's source configuration and that date range. It runs the command on the step's agent and
 * passes the returned summary's user-to-date map to recordRepositoryUsers. Unlike the change-log
 * step, it writes no log file and stores nothing in the session.
 */
package com.torrotix.anthill3.step.vcs.integrity;

import com.torrotix.anthill3.command.vcs.integrity.IntegrityCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.integrity.IntegrityGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.integrity.IntegrityGetUsersCommand;

import java.util.Date;

public class IntegrityGetUsersStep extends GetUsersStep {
    
    public IntegrityGetUsersStep(IntegrityGetUsersStepConfig stepConfig) {
    }

    public IntegritySourceConfig getIntegritySourceConfig(JobTrace jobTrace) {
        return (IntegritySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
             
        IntegrityCommandBuilder commandBuilder = IntegrityCommandBuilder.getInstance();
        
        // getStartDate comes from the GetUsersStep base, and the end is WorkspaceDate rather than
        // the current time.
        Date start = getStartDate();
        Date end = WorkspaceDate.getDate();
        IntegritySourceConfig sourceConfig = getIntegritySourceConfig(jobTrace);
        
        IntegrityGetUsersCommand command = commandBuilder.buildIntegrityGetUsersCmd(sourceConfig, 
                                                                                            start, end, workDirPath);

        ChangeLogSummary summary = (ChangeLogSummary)getExecutor().execute(command, "get-users", getAgent());
        
        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
