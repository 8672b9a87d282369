package com.torrotix.anthill3.command.vcs.git;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.git.GitRepository;
import com.torrotix.anthill3.domain.source.git.GitSourceConfig;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.git.GitCheckoutCommand;
import com.torrotix.vcsdriver3.git.GitCleanupCommand;
import com.torrotix.vcsdriver3.git.GitCloneRepositoryCommand;
import com.torrotix.vcsdriver3.git.GitCommand;
import com.torrotix.vcsdriver3.git.GitGetChangelogCommand;
import com.torrotix.vcsdriver3.git.GitGetRevisionCommand;
import com.torrotix.vcsdriver3.git.GitGetUsersCommand;
import com.torrotix.vcsdriver3.git.GitPullCommand;
import com.torrotix.vcsdriver3.git.GitPushCommand;
import com.torrotix.vcsdriver3.git.GitTagCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Command builder for Git. The commands other than the clone run in the clone's directory, which is
 * the work dir path the callers pass.
 */
public class GitCommandBuilder extends ShellCommandBuilderBase {

    private static final GitCommandBuilder instance = new GitCommandBuilder();

    public static final GitCommandBuilder getInstance() {
        return instance;
    }

    private GitCommandBuilder() {
    }

    /**
     * @param workDirPath the work dir to delete
     * @return a GitCleanupCommand
     */
    public GitCleanupCommand buildGitCleanupCommand(Path workDirPath) {
        GitCleanupCommand result = new GitCleanupCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        return result;
    }

    /**
     * @param workDirPath the parent dir of the clone
     * @return a GitCloneRepositoryCommand for the config's repository URL, name and revision
     */
    public GitCloneRepositoryCommand buildGitCloneRepositoryCmd(GitSourceConfig config, Path workDirPath) {
        GitCloneRepositoryCommand result = new GitCloneRepositoryCommand(getSecurePropertyValues());
        setCommandPath(config, result);

        result.setRepositoryName(resolve(config.getRepositoryName()));
        result.setRepoUrl(resolve(config.getRepositoryUrl()));
        if (StringUtils.isNotEmpty(config.getRevision())) {
            result.setRevision(resolve(config.getRevision()));
        }

        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a GitPullCommand; without a repository URL it pulls from the clone's origin
     */
    public GitPullCommand buildGitPullCmd(GitSourceConfig config, Path workDirPath) {
        GitPullCommand result = new GitPullCommand(getSecurePropertyValues());
        setCommandPath(config, result);
        setRepoUrlIfAny(config, result);
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a GitPushCommand; without a repository URL it pushes to the clone's origin
     */
    public GitPushCommand buildGitPushCmd(GitSourceConfig config, boolean force, Path workDirPath) {
        GitPushCommand result = new GitPushCommand(getSecurePropertyValues());
        setCommandPath(config, result);
        result.setForce(force);
        setRepoUrlIfAny(config, result);
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a GitGetRevisionCommand finding the newest commit at or before the end date
     */
    public GitGetRevisionCommand buildGitGetRevisionCmd(GitSourceConfig config, Date endDate, Path workDirPath) {
        GitGetRevisionCommand result = new GitGetRevisionCommand(getSecurePropertyValues());
        setCommandPath(config, result);
        result.setEndDate(endDate);
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a GitCheckoutCommand for the revision (a commit, tag or branch)
     */
    public GitCheckoutCommand buildGitCheckoutCmd(GitSourceConfig config, String revision, Path workDirPath) {
        GitCheckoutCommand result = new GitCheckoutCommand(getSecurePropertyValues());
        setCommandPath(config, result);
        result.setRevision(resolve(revision));
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a GitTagCommand tagging the checked-out revision, annotated when a message is given
     */
    public GitTagCommand buildGitTagCmd(GitSourceConfig config, String tag, String message, Path workDirPath) {
        GitTagCommand result = new GitTagCommand(getSecurePropertyValues());
        setCommandPath(config, result);
        result.setTagName(resolve(tag));
        if (StringUtils.isNotEmpty(message)) {
            result.setMessage(resolve(message));
        }
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a GitGetChangelogCommand writing the change log to the change log path
     */
    public GitGetChangelogCommand buildGitGetChangelogCmd(GitSourceConfig config, Date startDate, Date endDate,
            Path changeLogPath, Path workDirPath) {
        GitGetChangelogCommand result = new GitGetChangelogCommand(getSecurePropertyValues());
        setCommandPath(config, result);
        result.setRepoUrl(resolve(config.getRepositoryUrl()));
        result.setWorkDir(workDirPath);
        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a GitGetUsersCommand for the date range
     */
    public GitGetUsersCommand buildGitGetUsersCmd(GitSourceConfig config, Date startDate, Date endDate,
            Path workDirPath) {
        GitGetUsersCommand result = new GitGetUsersCommand(getSecurePropertyValues());
        setCommandPath(config, result);
        result.setWorkDir(workDirPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setUserExcludeArray(config.getUserExcludeArray());
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * Sets the repository's command path when it has one; otherwise git is looked up on the PATH.
     */
    private void setCommandPath(GitSourceConfig config, GitCommand command) {
        GitRepository repository = config.getRepository();
        if (StringUtils.isNotEmpty(repository.getCommandPath())) {
            command.setCommandPath(resolve(repository.getCommandPath()));
        }
    }

    private void setRepoUrlIfAny(GitSourceConfig config, GitCommand command) {
        if (StringUtils.isNotEmpty(config.getRepositoryUrl())) {
            command.setRepoUrl(resolve(config.getRepositoryUrl()));
        }
    }
}
