/*
 * Collects the users who committed to the Mercurial repository between the step's start date and
 * the workspace date. perform takes the working directory that an earlier step published through
 * WorkDirPath and builds a get-users command from the build profile's Mercurial source config. It
 * runs that command on the agent and hands the summary's user-to-date map to
 * recordRepositoryUsers. Unlike the change-log step, it stores nothing in the session.
 */
package com.torrotix.anthill3.step.vcs.mercurial;

import com.torrotix.anthill3.command.vcs.mercurial.MercurialCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.mercurial.MercurialGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.mercurial.MercurialSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.mercurial.MercurialGetUsersCommand;

import java.util.Date;

public class MercurialGetUsersStep extends GetUsersStep {
    private static final long serialVersionUID = 7849675620843928135L;

    public MercurialGetUsersStep(MercurialGetUsersStepConfig iGetUsersStepConfig) { }

    public MercurialSourceConfig getMercurialSourceConfig(JobTrace jobTrace) {
        return (MercurialSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {

        Path workDirPath = WorkDirPath.getPath();

        JobTrace jobTrace = getExecutor().getJobTrace();

        // The start date comes from the inherited getStartDate, and the end date is the workspace
        // date recorded for this job.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();

        MercurialSourceConfig sourceConfig = this.getMercurialSourceConfig(jobTrace);

        MercurialCommandBuilder commandBuilder = MercurialCommandBuilder.getInstance();
        MercurialGetUsersCommand command = commandBuilder.buildMercurialGetUsersCmd(sourceConfig, startDate, endDate, workDirPath);

        String cmdName = "get-users";
        // The cast requires the get-users command to return a ChangeLogSummary; any other result
        // type throws ClassCastException.
        ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(
                command, cmdName, getAgent());

        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
