/*
 * Finds the users who changed the Perforce source between the step's start date and the workspace
 * date, and records them with their dates through the superclass. Like the change-log step, it
 * needs the working directory and the timezone difference put in place by GetClientInfo. It throws
 * a CommandException naming that step when either is absent. Login and logout wrap the query when
 * the source config asks for them, with logout in a finally block. The result is read as a
 * ChangeLogSummary, but only its user-to-date map is used.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.perforce.PerforceGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.perforce.PerforceGetUsersCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;

import java.util.Calendar;
import java.util.Date;

public class PerforceGetUsersStep extends GetUsersStep {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 7849675620843928135L;


    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************


    public PerforceGetUsersStep(PerforceGetUsersStepConfig stepConfig) {
        // pass
    }


    public PerforceSourceConfig getPerforceSourceConfig(JobTrace jobTrace) {
        return (PerforceSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }


    @Override
    public void perform()
    throws CommandException {
        Session session = getExecutor().getSession();
        JobTrace jobTrace = getExecutor().getJobTrace();

        // The range runs from the superclass's start date to the workspace date; both dates are
        // passed to the command as they are.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();

        // Make sure we have a path
        Path workDirPath = WorkDirPath.getPath();
        // These session checks come before login, so a missing GetClientInfo step fails without
        // opening a Perforce session.
        if (workDirPath == null) {
            throw new CommandException("Working Directory not in session, run GetClientInfo step first!");
        }

        // Get timezone difference
        double timezoneDifference = 0;
        // GetClientInfo stores a Double here; a value of any other type would fail the cast below
        // with ClassCastException.
        Object obj = session.getKeyValue("timezone-difference");
        if (obj == null) {
            throw new CommandException("Timezone difference not in session, run GetClientInfo step first");
        }
        timezoneDifference = (Double) obj;

        PerforceSourceConfig sourceConfig = getPerforceSourceConfig(jobTrace);
        boolean isLoggingIn = sourceConfig.getIsLoggingIn();
        // Stays null when no login is configured, and the command then gets isLoggingIn as false.
        String ticketFile = null;
        PerforceCommandBuilder commandBuilder = PerforceCommandBuilder.getInstance();

        // login
        if (isLoggingIn) {
            PerforceLoginCommand loginCommand = commandBuilder
                .buildPerforceLoginCommand(sourceConfig);
            ticketFile = (String) getExecutor().execute(loginCommand, "login", this.getAgent());
        }

        try {
            PerforceGetUsersCommand command = commandBuilder.buildPerforceGetUsersCommand(sourceConfig,
                    startDate, endDate,
                    timezoneDifference,
                    Calendar.getInstance()
                        .getTimeZone(),
                    workDirPath, getJob().getJobTrace(),
                    isLoggingIn, ticketFile);

            final String cmdName = "get-users";

            // The executor's result is cast to ChangeLogSummary, the same result type the
            // change-log step receives.
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName,
                this.getAgent());

            // Only the user-to-date map is kept; unlike the change-log step, nothing is added to
            // the session here.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
        finally {
            // logout
            if (isLoggingIn) {
                PerforceLogoutCommand logoutCommand = commandBuilder
                    .buildPerforceLogoutCommand(sourceConfig, ticketFile);
                getExecutor().execute(logoutCommand, "logout", this.getAgent());
            }
        }
    }

}
