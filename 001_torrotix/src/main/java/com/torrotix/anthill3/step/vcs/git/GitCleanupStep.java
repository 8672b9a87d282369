/*
 * Runs a Git cleanup command in the working directory of the current Git source. The directory is
 * rebuilt from the source config's work-dir script and published through the WorkDirPath property.
 * It is then passed to the cleanup command, which the executor runs on the agent under the name
 * cleanup.
 */
package com.torrotix.anthill3.step.vcs.git;

import com.torrotix.anthill3.command.vcs.git.GitCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.git.GitSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.git.GitCleanupCommand;

public class GitCleanupStep extends CleanupStep {

    private static final long serialVersionUID = 1L;

    public GitCleanupStep() {
    }

    /**
     * Takes the current source from SourceConfigLookup rather than from the job trace's build
     * profile, then casts it to the Git type.
     */
    public GitSourceConfig getGitSourceConfig(JobTrace jobTrace) {
        GitSourceConfig sourceConfig = (GitSourceConfig) SourceConfigLookup.getCurrent();
        return sourceConfig;
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        WorkDirScript workDirConfig = getGitSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Unlike GitPopulateWorkspaceStep, this publishes the work-dir script's own directory,
        // without the repository name appended.
        WorkDirPath.setPath(workDirPath);

        GitCommandBuilder commandBuilder = GitCommandBuilder.getInstance();
        GitCleanupCommand command = commandBuilder.buildGitCleanupCommand(workDirPath);

        getExecutor().execute(command, "cleanup", getAgent());
    }
}
