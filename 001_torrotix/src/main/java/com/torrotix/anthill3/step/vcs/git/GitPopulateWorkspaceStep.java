/*
 * Brings a Git working copy to a chosen revision and records that revision for later steps. It
 * optionally cleans the base directory, then clones the repository there, or pulls when the clone
 * command reports an existing copy. It then repoints WorkDirPath at the repository's own
 * subdirectory. The revision is the source config's fixed revision when set; otherwise it is
 * looked up on the agent for the date from the workspace date script, or for one day past now when
 * no script is configured. The chosen revision is stored on the job trace as git-revision, which
 * GitLabelStep reads, and is then checked out.
 */
package com.torrotix.anthill3.step.vcs.git;

import com.torrotix.anthill3.command.vcs.git.GitCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.git.GitPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.git.GitSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.git.GitCheckoutCommand;
import com.torrotix.vcsdriver3.git.GitCleanupCommand;
import com.torrotix.vcsdriver3.git.GitGetRevisionCommand;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GitPopulateWorkspaceStep extends PopulateWorkspaceStep {

    private static final long serialVersionUID = 1L;

    /**
     * Sets up logging.
     */
    private static final Logger log = Logger.getLogger(GitPopulateWorkspaceStep.class);

    /**
     * Job trace property name for the checked-out revision; GitLabelStep reads the same literal
     * key.
     */
    public static final String REVISION_NUMBER = "git-revision";

    private GitPopulateWorkspaceStepConfig stepConfig;

    public GitPopulateWorkspaceStep(GitPopulateWorkspaceStepConfig config) {
        stepConfig = config;
    }

    public GitSourceConfig getGitSourceConfig(JobTrace jobTrace) {
        GitSourceConfig sourceConfig = (GitSourceConfig) SourceConfigLookup.getCurrent();
        return sourceConfig;
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        GitSourceConfig sourceConfig = getGitSourceConfig(jobTrace);

        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);

        // Evaluate the configured workspace date script, if any
        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        Date workspaceDate = null;
        // Both the script and its language are needed; with either one missing, the date stays
        // null and the HEAD fallback below applies. The script must evaluate to a Date, or the
        // cast fails.
        if (dateStr != null && dateScriptLanguage != null) {
            workspaceDate = (Date)ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }

        GitCommandBuilder commandBuilder = GitCommandBuilder.getInstance();
        String cmdName = "";

        // Clean the workspace first if configured
        if (stepConfig.getCleanWorkspace()) {
            GitCleanupCommand cleanupCmd = commandBuilder.buildGitCleanupCommand(workDirPath);
            cmdName = "clean-up";
            getExecutor().execute(cleanupCmd, cmdName, getAgent());
        }

        cmdName = "clone-repository";
        // The clone command's Boolean result tells whether a fresh clone was made; it decides
        // below whether a pull is needed.
        Boolean isNew = (Boolean) getExecutor().execute(commandBuilder.buildGitCloneRepositoryCmd(sourceConfig, workDirPath), cmdName, getAgent());

        // Example: a base path of /work and a repository name that resolves to app give /work/app,
        // the directory every later command and step uses.
        WorkDirScript newWorkDirScript = new WorkDirScript(workDirPath.getPathStr() + "/" + ParameterResolver.resolve(sourceConfig.getRepositoryName()));
        workDirPath = PathBuilder.buildPath(newWorkDirScript);

        // Publishing the subdirectory lets the change-log, users and label steps run inside the
        // repository itself.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        // An existing clone is pulled so that the revision lookup and checkout below see the
        // remote's newer commits.
        if (!isNew) {
            cmdName = "pull";
            getExecutor().execute(commandBuilder.buildGitPullCmd(sourceConfig, workDirPath), cmdName, getAgent());
        }

        String revision = sourceConfig.getRevision();
        if (StringUtils.isEmpty(revision)) {
            // With no fixed revision and no script date, the lookup date becomes now plus one day,
            // which the warning treats as HEAD.
            if (workspaceDate == null) {
                log.warn("No date or revision specified, currently updating to HEAD.");
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);
                workspaceDate = cal.getTime();
            }

            GitGetRevisionCommand getRevision = commandBuilder.buildGitGetRevisionCmd(sourceConfig, workspaceDate, workDirPath);
            cmdName = "get-revision-number";
            // The lookup must return a String, which is used unchanged for both the job trace
            // property and the checkout.
            revision = (String) getExecutor().execute(getRevision, cmdName, getAgent());
        }

        log.debug("Updating to revision '" + revision + "'.");
        // The property is set before checkout, so it already holds the revision even if the
        // checkout command fails.
        getExecutor().getJobTrace().setProperty(REVISION_NUMBER, revision);

        GitCheckoutCommand checkout = commandBuilder.buildGitCheckoutCmd(sourceConfig, revision, workDirPath);
        cmdName = "checkout";
        getExecutor().execute(checkout, cmdName, getAgent());
    }
}
