/*
 * Collects the Git change log between a start date and the workspace date, then records both the
 * change-log summary and the users it names. It reads the directory straight from WorkDirPath,
 * which GitPopulateWorkspaceStep sets, with no rebuild from the work-dir script. The command
 * writes change-log.xml into the agent's change-log directory for the job trace. The returned
 * summary is stored in the session keyed by the current Git source config, and its user-to-date
 * map is passed to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.git;

import com.torrotix.anthill3.command.vcs.git.GitCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.git.GitGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.git.GitSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.git.GitGetChangelogCommand;

import java.util.Date;

public class GitGetChangeLogStep extends GetChangeLogStep {

    private static final long serialVersionUID = 1L;

    public GitGetChangeLogStep(GitGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public GitSourceConfig getGitSourceConfig(JobTrace jobTrace) {
        GitSourceConfig sourceConfig = (GitSourceConfig) SourceConfigLookup.getCurrent();
        return sourceConfig;
    }

    @Override
    public void perform0(Date startDate) throws CommandException {
        Session session = getExecutor().getSession();
        // Expected to be the cloned repository directory, which GitPopulateWorkspaceStep publishes
        // with the repository name appended.
        Path workDirPath = WorkDirPath.getPath();

        JobTrace jobTrace = getExecutor().getJobTrace();

        Date endDate = WorkspaceDate.getDate();

        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);

        GitCommandBuilder commandBuilder = GitCommandBuilder.getInstance();
        // The output file name is fixed, so every run for the same job trace writes the same
        // change-log.xml in the agent's change-log directory.
        Path changeLogPath = new CompoundPath(changelogPath, "change-log.xml", false);
        GitSourceConfig sourceConfig = getGitSourceConfig(jobTrace);
        GitGetChangelogCommand command =  commandBuilder.buildGitGetChangelogCmd(getGitSourceConfig(jobTrace), startDate, endDate, changeLogPath, workDirPath);
        String cmdName = "get-changelog";
        ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
        session.addKeyValue(sourceConfig, summary);
        // User dates come from the same summary, so this step records users without running a
        // separate get-users command.
        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
