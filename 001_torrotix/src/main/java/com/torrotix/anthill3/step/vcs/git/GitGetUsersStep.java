/*
 * Records the users who changed the current Git repository between the step's start date and the
 * workspace date. It runs a get-users command on the agent in the directory held by WorkDirPath
 * and receives a ChangeLogSummary. The summary's user-to-date map is passed to
 * recordRepositoryUsers. Unlike GitGetChangeLogStep, it writes no change-log file and stores
 * nothing in the session.
 */
package com.torrotix.anthill3.step.vcs.git;

import com.torrotix.anthill3.command.vcs.git.GitCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.git.GitGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.git.GitSourceConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.git.GitGetUsersCommand;

import java.util.Date;

public class GitGetUsersStep extends GetUsersStep {
    private static final long serialVersionUID = 1L;

    public GitGetUsersStep(GitGetUsersStepConfig stepConfig) {
    }

    public GitSourceConfig getGitSourceConfig(JobTrace jobTrace) {
        GitSourceConfig sourceConfig = (GitSourceConfig) SourceConfigLookup.getCurrent();
        return sourceConfig;
    }

    @Override
    public void perform() throws CommandException {
        Path workDirPath = WorkDirPath.getPath();

        JobTrace jobTrace = getExecutor().getJobTrace();

        // The start date comes from the GetUsersStep base class; the end is the WorkspaceDate
        // property, the same end date the change-log step uses.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();

        GitSourceConfig sourceConfig = getGitSourceConfig(jobTrace);

        GitCommandBuilder commandBuilder = GitCommandBuilder.getInstance();
        GitGetUsersCommand command =
                commandBuilder.buildGitGetUsersCmd(sourceConfig, startDate, endDate, workDirPath);
        String cmdName = "get-users";
        // The command returns the same summary type as the change-log command, and only its user
        // map is used here.
        ChangeLogSummary summary =
                (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
