/*
 * Fetches the change log between a start date and the workspace date and records who made changes.
 * perform0 receives the start date from the GetChangeLogStep base and targets change-log.xml
 * inside the agent's change-log directory for the job. It runs a get-changelog command against the
 * working directory already held in WorkDirPath. The returned summary is stored in the session,
 * keyed by the source configuration, and its user-to-date map goes to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.integrity;

import com.torrotix.anthill3.command.vcs.integrity.IntegrityCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.integrity.IntegrityGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.integrity.IntegrityGetChangelogCommand;

import java.util.Date;

public class IntegrityGetChangeLogStep extends GetChangeLogStep {

    public IntegrityGetChangeLogStep(IntegrityGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public IntegritySourceConfig getIntegritySourceConfig(JobTrace jobTrace) {
        return (IntegritySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform0(Date startDate) 
    throws CommandException {
        Session session = getExecutor().getSession();
        
        // Reads the path set by an earlier step such as populate workspace; nothing here builds it
        // when it is absent.
        Path workDirPath = WorkDirPath.getPath();
        final String logName = "change-log.xml";
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        
        IntegrityCommandBuilder commandBuilder = IntegrityCommandBuilder.getInstance();
        
        // The two names differ only in case: changelogPath is the agent's change-log directory,
        // while changeLogPath is the change-log.xml file path inside it that is handed to the
        // command.
        Path changeLogPath = new CompoundPath(changelogPath, logName, false);
        // The range ends at WorkspaceDate rather than the current time, so it lines up with the
        // date recorded for the workspace.
        Date end = WorkspaceDate.getDate();
        IntegritySourceConfig sourceConfig = getIntegritySourceConfig(jobTrace);
        
        IntegrityGetChangelogCommand command = commandBuilder.buildIntegrityGetChangelogCmd(sourceConfig, 
                                                                                              startDate, end, changeLogPath, workDirPath);
        
            ChangeLogSummary summary = (ChangeLogSummary)getExecutor().execute(command, "get-changelog", getAgent());

            // The executor's result is cast to ChangeLogSummary, and the same summary object is
            // both stored in the session and mined for its user-to-date map.
            session.addKeyValue(sourceConfig, summary);

            recordRepositoryUsers(summary.getUser2DateMap());
    }
}
