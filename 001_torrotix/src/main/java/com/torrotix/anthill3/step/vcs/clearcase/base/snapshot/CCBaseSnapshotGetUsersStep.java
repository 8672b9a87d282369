/*
 * Finds the repository users who changed the ClearCase snapshot since the step's start date and
 * records them. perform builds a get-users command from the source config, the work directory path
 * held in WorkDirPath and getStartDate. It runs the command on the agent and passes the
 * user-to-date map of the returned ChangeLogSummary to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.snapshot;

import com.torrotix.anthill3.command.vcs.clearcase.base.snapshot.CCBaseSnapshotCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseGetUsersCommand;

import java.util.Date;

public class CCBaseSnapshotGetUsersStep extends GetUsersStep {

    private static final long serialVersionUID = 7849675620843928135L;


    public CCBaseSnapshotGetUsersStep(CCBaseSnapshotGetUsersStepConfig stepConfig) {
    }
    
    public CCBaseSnapshotSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCBaseSnapshotSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        CCBaseSnapshotCommandBuilder commandBuilder = CCBaseSnapshotCommandBuilder.getInstance();
        JobTrace jobTrace = getExecutor().getJobTrace();
        // Read as is, with no fallback to the work dir script, so a null path reaches the command
        // builder unchanged.
        Path workDirPath = WorkDirPath.getPath();
        Date startDate = getStartDate();
        ClearCaseGetUsersCommand command = commandBuilder.buildClearCaseGetUsersCommand(getClearCaseSourceConfig(jobTrace), workDirPath, startDate); 
        String cmdName = "get-users";
        // Unlike the change-log step, the summary is not stored in the session; only its users are
        // recorded.
        ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
