/*
 * Collects the Synergy change log for the range from the given start date to the workspace date.
 * It gets a session token, either one stored in the job trace or one from a new session. With that
 * token it reconfigures the properties file and queries tasks into change-log.xml under the
 * agent's change-log directory. The resulting summary goes into the executor session, keyed by the
 * source config, and its user-to-date map is recorded as repository users. A session used here is
 * stopped afterwards unless the repository is set to maintain sessions.
 */
package com.torrotix.anthill3.step.vcs.synergy;

import com.torrotix.anthill3.command.vcs.synergy.SynergyCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.synergy.SynergyRepository;
import com.torrotix.anthill3.domain.source.synergy.SynergyGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.synergy.SynergyQueryTasksCommand;
import com.torrotix.vcsdriver3.synergy.SynergyReconfigurePropertiesCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStartSessionCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStopSessionCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SynergyGetChangeLogStep extends GetChangeLogStep implements SynergyConstants {

    private static final Logger log = Logger.getLogger(SynergyGetChangeLogStep.class.getName());

    public SynergyGetChangeLogStep(SynergyGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public SynergySourceConfig getSynergySourceConfig(JobTrace jobTrace) {
        return (SynergySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform0(Date startDate) throws CommandException {
        Session session = getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        // The end of the queried range comes from WorkspaceDate, not from the clock.
        Date endDate = WorkspaceDate.getDate();
        String changelogPathStr =
                    ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = new WorkDirImplVar(changelogPathStr, true);
        SynergyCommandBuilder commandBuilder = SynergyCommandBuilder.getInstance();
        // Appends "change-log.xml" to the agent's change-log directory; the query command writes
        // its output to this path.
        Path changeLogPath = new CompoundPath(changelogPath, "change-log.xml", false);
        SynergySourceConfig sourceConfig = getSynergySourceConfig(jobTrace);
        SynergyRepository synergyRepository = sourceConfig.getRepository();
        boolean maintainSession = synergyRepository.isMaintainSession();
        String sessionToken = null;
        try {
            // A non-blank token stored under SESSION_TOKEN_PROP is reused, and no new session
            // starts. The Synergy steps here store one when maintainSession is on.
            sessionToken = jobTrace.getProperty(SynergyConstants.SESSION_TOKEN_PROP);
            if (StringUtils.isBlank(sessionToken)) {
                SynergyStartSessionCommand startSessionCommand =
                        commandBuilder.buildSynergyStartSessionCmd(sourceConfig, workDirPath);
                sessionToken = (String) getExecutor().execute(startSessionCommand, "start-session", getAgent());
                if (maintainSession) {
                    // The token is stored only when sessions are maintained, so later Synergy
                    // steps in the job can reuse it; otherwise it stays local to this call.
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
            // The reconfigure and query commands get the same token, so both run in one session.
            getExecutor().execute(reconfigurePropertiesCommand, "reconfigure-properties", getAgent());
            
            // pull out the change log
            SynergyQueryTasksCommand queryTasksCommand =
                    commandBuilder.buildSynergyQueryTasksCmd(sourceConfig, startDate, endDate,
                                                               changeLogPath, workDirPath, sessionToken);
            ChangeLogSummary summary =
                    (ChangeLogSummary) getExecutor().execute(queryTasksCommand, "query-tasks", getAgent());
            // The summary is keyed by this source config in the executor session, and the same
            // summary supplies the users recorded next.
            session.addKeyValue(sourceConfig, summary);
            recordRepositoryUsers(summary.getUser2DateMap());
        }
        finally {
            // When sessions are not maintained, any non-blank token is stopped here even if the
            // query failed, including a token read from the job trace. If starting the session
            // threw, the token is still null and no stop runs.
            if (!maintainSession && sessionToken != null && StringUtils.isNotBlank(sessionToken)) {
                SynergyStopSessionCommand stopSessionCommand = commandBuilder.buildSynergyStopSessionCmd(sourceConfig,
                        workDirPath, sessionToken);
                getExecutor().execute(stopSessionCommand, "stop-session", getAgent());
            }
        }
    }
}
