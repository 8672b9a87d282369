/*
 * Collects the users from the change history and records them. It builds a get-users command from
 * the ClearCase source config and the start date that the parent step supplies, runs it on the
 * agent, and passes the returned summary's user-to-date map to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetUsersCommand;

import java.util.Date;

public class ClearCaseGetUsersStep
extends GetUsersStep {

    private static final long serialVersionUID = 7849675620843928135L;

    public ClearCaseGetUsersStep(CCGetUsersStepConfig stepConfig) {
    }

    public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (ClearCaseSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /*
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
    throws CommandException {
        ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
        JobTrace jobTrace = getExecutor().getJobTrace();

        Date startDate = getStartDate();


        // The command's only inputs are the source config and startDate from getStartDate.
        ClearCaseGetUsersCommand command = commandBuilder.buildClearCaseGetUsersCommand(
                getClearCaseSourceConfig(jobTrace), startDate);

        String cmdName = "get-users";
        // The result is cast to ChangeLogSummary, and only its user-to-date map is used.
        ChangeLogSummary summary =
            (ChangeLogSummary)getExecutor().execute(command, cmdName, getAgent());
        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
