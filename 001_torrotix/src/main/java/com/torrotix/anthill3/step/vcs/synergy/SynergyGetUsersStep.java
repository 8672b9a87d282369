/*
 * Records the Synergy users who made changes between the step's start date and the workspace date.
 * It reuses or starts a session and reconfigures the properties file with that token. It then runs
 * a get-users command, and the user-to-date map from the returned summary is recorded as
 * repository users. Unlike the change-log step, it writes no change-log file and puts nothing into
 * the executor session. A session it used is stopped afterwards unless the repository maintains
 * sessions.
 */
package com.torrotix.anthill3.step.vcs.synergy;

import com.torrotix.anthill3.command.vcs.synergy.SynergyCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.synergy.SynergyRepository;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.synergy.SynergyGetUsersCommand;
import com.torrotix.vcsdriver3.synergy.SynergyReconfigurePropertiesCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStartSessionCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStopSessionCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SynergyGetUsersStep extends GetUsersStep implements SynergyConstants {

    private static final Logger log = Logger.getLogger(SynergyGetUsersStep.class.getName());

    public SynergySourceConfig getSynergySourceConfig(JobTrace jobTrace) {
        return (SynergySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        // The start comes from the inherited getStartDate; the end comes from WorkspaceDate, not
        // the clock.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();
        
        SynergyCommandBuilder commandBuilder = SynergyCommandBuilder.getInstance();
        SynergySourceConfig sourceConfig = getSynergySourceConfig(jobTrace);
        SynergyRepository synergyRepository = sourceConfig.getRepository();
        boolean maintainSession = synergyRepository.isMaintainSession();
        String sessionToken = null;
        try {
            sessionToken = jobTrace.getProperty(SynergyConstants.SESSION_TOKEN_PROP);
            // A blank or absent token starts a new session; a non-blank one from the job trace is
            // reused as is.
            if (StringUtils.isBlank(sessionToken)) {
                SynergyStartSessionCommand startSessionCommand =
                        commandBuilder.buildSynergyStartSessionCmd(sourceConfig, workDirPath);
                sessionToken = (String) getExecutor().execute(startSessionCommand, "start-session", getAgent());
                if (maintainSession) {
                    // The token is kept in the job trace only when maintainSession is on, so the
                    // change-log and label steps can pick up the same session.
                    jobTrace.setProperty(SynergyConstants.SESSION_TOKEN_PROP, sessionToken);
                }
            }
            else {
                log.debug("Using existing session");
            }
            // re-configure the properties file
            SynergyReconfigurePropertiesCommand reconfigurePropertiesCommand =
                commandBuilder.buildSynergyReconfigurePropertiesCmd(sourceConfig,
                                                                       workDirPath, sessionToken);
            getExecutor().execute(reconfigurePropertiesCommand, "reconfigure-properties", getAgent());
            // The reconfigure and get-users commands get the same token, so both run in one
            // session.
            SynergyGetUsersCommand command =
                commandBuilder.buildSynergyGetUsersCmd(sourceConfig, startDate, endDate,
                                                       workDirPath, sessionToken);
            ChangeLogSummary summary =
                    (ChangeLogSummary) getExecutor().execute(command, "get-users", getAgent());
            recordRepositoryUsers(summary.getUser2DateMap());
        }
        finally {
            // The stop sits in finally, so a failed reconfigure or get-users still closes a
            // session that is not maintained; a maintained session is left open for later steps.
            if (!maintainSession && sessionToken != null && StringUtils.isNotBlank(sessionToken)) {
                SynergyStopSessionCommand stopSessionCommand = commandBuilder.buildSynergyStopSessionCmd(sourceConfig,
                        workDirPath, sessionToken);
                getExecutor().execute(stopSessionCommand, "stop-session", getAgent());
            }
        }
    }
}
