/*
 * Writes the ClearCase change log between a given start date and the workspace date to an XML file
 * in the agent's change-log directory. perform0 takes the work directory path and the end date
 * from WorkDirPath and WorkspaceDate as they stand and runs a get-changelog command on the agent.
 * It then stores the returned summary in the job session, keyed by the source config, and records
 * the repository users the summary reports.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.snapshot;

import com.torrotix.anthill3.command.vcs.clearcase.base.snapshot.CCBaseSnapshotCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseGetChangelogCommand;

import java.util.Date;

public class CCBaseSnapshotGetChangeLogStep extends GetChangeLogStep {

    private static final long serialVersionUID = 7849675620843928135L;

    public CCBaseSnapshotGetChangeLogStep(CCBaseSnapshotGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    /**
     * Throws ClassCastException if the build profile's source config is not a base snapshot
     * config.
     */
    public CCBaseSnapshotSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCBaseSnapshotSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform0(Date startDate) throws CommandException {
        Session session = getExecutor().getSession();
        // Unlike the cleanup and populate steps, no path is built here when WorkDirPath is empty;
        // whatever it holds, null included, goes to the command builder.
        Path workDirPath = WorkDirPath.getPath();
        CCBaseSnapshotCommandBuilder commandBuilder = CCBaseSnapshotCommandBuilder.getInstance();
        JobTrace jobTrace = getExecutor().getJobTrace();
        Date endDate = WorkspaceDate.getDate();
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path path = PathBuilder.buildPath(changelogPathStr);
        // The change log file is named change-log.xml and sits inside the directory that
        // ChangeLogPathHelper returns for this job trace.
        Path changelogFilePath = new CompoundPath(path, "change-log.xml", false);
        ClearCaseGetChangelogCommand command = commandBuilder.buildClearCaseGetChangelogCommand(getClearCaseSourceConfig(jobTrace), workDirPath, startDate,
                                                                                    endDate, changelogFilePath);
        String cmdName = "get-changelog";
        // execute returns a plain object, so a result that is not a ChangeLogSummary throws
        // ClassCastException here.
        ChangeLogSummary summary = (ChangeLogSummary)getExecutor().execute(command, cmdName, getAgent());
        session.addKeyValue(getClearCaseSourceConfig(jobTrace), summary);
        recordRepositoryUsers(summary.getUser2DateMap());
    }

}
