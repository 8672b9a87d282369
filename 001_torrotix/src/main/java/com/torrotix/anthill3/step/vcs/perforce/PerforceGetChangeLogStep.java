/*
 * Collects the Perforce change log between a start date and the workspace date and writes it as
 * change-log.xml under the agent's change-log directory. It then stores the summary in the session
 * and records the users who made changes. It depends on GetClientInfo having put the working
 * directory and the timezone difference into the session, and throws otherwise. The resolved
 * client name is kept in a field during perform0, and postProcessRepositoryChangeSet later sets it
 * as the change set's module when it is not empty.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.source.perforce.PerforceGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.perforce.PerforceGetChangelogCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class PerforceGetChangeLogStep 
extends GetChangeLogStep {

    private static final long serialVersionUID = 7849675620843928135L;

    /**
     * Written by perform0 and read by postProcessRepositoryChangeSet; while it is null, the module
     * is left as the superclass set it.
     */
    private String clientName = null;

    public PerforceGetChangeLogStep(PerforceGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public PerforceSourceConfig getPerforceSourceConfig(JobTrace jobTrace) {
        return (PerforceSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform0(Date startDate) throws CommandException {

        Session session = getExecutor().getSession();
        JobTrace jobTrace = getExecutor().getJobTrace();

        // The range ends at the workspace date, so changes are gathered from startDate up to the
        // point the workspace reflects.
        Date endDate = WorkspaceDate.getDate();

        // Make sure we have a path
        Path workDirPath = WorkDirPath.getPath();
        if (workDirPath == null) {
            throw new CommandException("Working Directory not in session, run GetClientInfo step first!");
        }

        // Get timezone difference
        double timezoneDifference = 0;
        // GetClientInfo stores this value as a Double under the same key; the cast below depends
        // on that type.
        Object obj = session.getKeyValue("timezone-difference");
        if (obj == null) {
            throw new CommandException("Timezone difference not in session, run GetClientInfo step first");
        }
        timezoneDifference = (Double) obj;

        PerforceSourceConfig sourceConfig = getPerforceSourceConfig(jobTrace);
        boolean isLoggingIn = sourceConfig.getIsLoggingIn();
        String  ticketFile = null;
        PerforceCommandBuilder commandBuilder = PerforceCommandBuilder.getInstance();
        
        clientName = sourceConfig.getResolvedClientName();

        // The change log goes to change-log.xml inside the agent's change-log directory, which is
        // computed from the job trace.
        String changelogPathStr = 
            ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        Path changelogModulePath = 
            new CompoundPath(changelogPath, "change-log.xml", false);
        // login
        if (isLoggingIn) {
            PerforceLoginCommand loginCommand = commandBuilder.buildPerforceLoginCommand(sourceConfig);
            ticketFile = (String) getExecutor().execute(loginCommand, "login", this.getAgent());
        }

        try {
            // The local default time zone from Calendar is passed alongside the session's timezone
            // difference; the start and end dates are passed unchanged.
            PerforceGetChangelogCommand command = 
                commandBuilder.buildPerforceGetChangelogCommand(sourceConfig,
                        startDate, endDate,
                        timezoneDifference,
                        Calendar.getInstance().getTimeZone(),
                        changelogModulePath,
                        workDirPath,
                        getJob().getJobTrace(),
                        isLoggingIn, ticketFile);

            final String cmdName = "get-changelog";
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
            // Update session
            session.addKeyValue(getPerforceSourceConfig(jobTrace), summary);
            // The user-to-date map from the summary is recorded through the superclass.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
        finally {
            // logout
            if (isLoggingIn) {
                PerforceLogoutCommand logoutCommand = commandBuilder.buildPerforceLogoutCommand(sourceConfig, ticketFile);
                getExecutor().execute(logoutCommand, "logout", this.getAgent());
            }
        }

    }
    
    @Override
    protected void postProcessRepositoryChangeSet(String changeSetXmlName, RepositoryChangeSet changeSet) {
        super.postProcessRepositoryChangeSet(changeSetXmlName, changeSet);
        // isNotEmpty rejects both null and an empty name, so a source without a resolved client
        // name keeps the module chosen by the superclass.
        if (StringUtils.isNotEmpty(clientName)) {
            changeSet.setModule(clientName);
        }
    }
}
