/*
 * Produces a Mercurial change log for the period from the given start date to the workspace date
 * and records the result for the job. perform0 reads the working directory that an earlier step
 * published through WorkDirPath and the end date from WorkspaceDate, so both must be available
 * before it runs. It writes change-log.xml into this job trace's agent change-log directory and
 * runs the command on the agent. It then stores the returned summary in the session, keyed by the
 * source config, and passes the summary's user-to-date map to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.mercurial;

import com.torrotix.anthill3.command.vcs.mercurial.MercurialCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.mercurial.MercurialGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.mercurial.MercurialSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.mercurial.MercurialGetChangelogCommand;

import java.util.Date;

public class MercurialGetChangeLogStep extends GetChangeLogStep {
    private static final long serialVersionUID = 7849675620843928135L;

    public MercurialGetChangeLogStep(MercurialGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public MercurialSourceConfig getMercurialSourceConfig(JobTrace jobTrace) {
        return (MercurialSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform0(Date startDate) throws CommandException {
        Session session = getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        Date endDate = WorkspaceDate.getDate();
        // The directory is derived per job trace, so separate jobs write their change logs to
        // their own directories.
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        MercurialCommandBuilder commandBuilder = MercurialCommandBuilder.getInstance();
        // The output file sits directly inside the agent change-log directory for this job trace.
        Path changeLogPath = new CompoundPath(changelogPath, "change-log.xml", false);
        MercurialSourceConfig sourceConfig = this.getMercurialSourceConfig(jobTrace);
        MercurialGetChangelogCommand command = commandBuilder.buildMercurialGetChangelogCmd(this.getMercurialSourceConfig(jobTrace), startDate, endDate, changeLogPath, workDirPath);
        String cmdName = "get-changelog";
        // The cast requires the get-changelog command to return a ChangeLogSummary; any other
        // result type throws ClassCastException.
        ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
        // Keying by the source config object lets later code in the same session look up this
        // summary for that configuration.
        session.addKeyValue(sourceConfig, summary);
        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
