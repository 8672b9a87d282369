/*
 * Tags a Git repository and pushes the tag. The label is either the workspace version or the
 * configured label with its parameters resolved, and the source's repository then sanitizes it. If
 * the job trace holds a git-revision property, as GitPopulateWorkspaceStep sets, or the source
 * config names a revision, that revision is checked out first so the tag lands on it; otherwise
 * the current checkout is tagged. The tag, with the configured message, is created in the
 * WorkDirPath directory and then pushed.
 */
package com.torrotix.anthill3.step.vcs.git;

import com.torrotix.anthill3.command.vcs.git.GitCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.git.GitLabelStepConfig;
import com.torrotix.anthill3.domain.source.git.GitSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.git.GitCheckoutCommand;
import com.torrotix.vcsdriver3.git.GitPushCommand;
import com.torrotix.vcsdriver3.git.GitTagCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

	public class GitLabelStep extends LabelStep {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Sets up logging.
	 */
	private static final Logger log = Logger.getLogger(GitLabelStep.class);

	private GitLabelStepConfig stepConfig;

	public GitLabelStep(GitLabelStepConfig stepConfig) {
		this.stepConfig = stepConfig;
	}

	public GitSourceConfig getGitSourceConfig(JobTrace jobTrace) {
		GitSourceConfig sourceConfig = (GitSourceConfig) SourceConfigLookup
				.getCurrent();
		return sourceConfig;
	}

	@Override
	public void perform() throws CommandException {
		JobTrace jobTrace = getExecutor().getJobTrace();
		Path workDirPath = WorkDirPath.getPath();

		GitSourceConfig sourceConfig = getGitSourceConfig(jobTrace);

		String labelStr = stepConfig.getLabelString();
		// A null label string means no label is configured, so the workspace version is used as
		// is, without parameter resolution.
		if (labelStr == null) {
		    labelStr = WorkspaceVersion.get();
		    setLabel(labelStr);
		} else {
			String resolvedLabelStr = ParameterResolver.resolve(labelStr);
			setLabel(resolvedLabelStr);
		}
		// setLabel keeps the unsanitized label; only the tag command receives the sanitized form.
		String sanitizedLabel = sourceConfig.getRepository().sanitizeLabel(getLabel());

		String revisionNumber = null;
        // An empty property is treated like a missing one and leaves revisionNumber null, so the
        // config's revision or the current checkout is used instead.
        if (StringUtils.isNotEmpty(jobTrace.getProperty("git-revision"))) {
            revisionNumber = jobTrace.getProperty("git-revision");
        }

		GitCommandBuilder commandBuilder = GitCommandBuilder.getInstance();

		if (revisionNumber != null
				|| StringUtils.isNotEmpty(sourceConfig.getRevision())) {
			GitCheckoutCommand checkout;

			// The job trace revision wins over the config's revision because it is the revision
			// GitPopulateWorkspaceStep resolved and checked out.
			if (revisionNumber != null) {
				log.debug("Tagging revision " + revisionNumber);
				checkout = commandBuilder.buildGitCheckoutCmd(sourceConfig, revisionNumber, workDirPath);
			} else {
				log.debug("Tagging revision or tag " + sourceConfig.getRevision());
				checkout = commandBuilder.buildGitCheckoutCmd(sourceConfig, sourceConfig.getRevision(), workDirPath);
			}

			getExecutor().execute(checkout, "checkout", getAgent());
		} else {
			log.debug("Tagging current revision");
		}

		// The tag is created after any checkout above, so it marks whichever revision is checked
		// out at this point.
		GitTagCommand tagCommand = commandBuilder.buildGitTagCmd(sourceConfig,
				sanitizedLabel, stepConfig.getMessage(), workDirPath);

		getExecutor().execute(tagCommand, "tag", getAgent());

		// The push runs only after the tag command returns, because a CommandException from
		// execute ends perform before this line.
		GitPushCommand pushCommand = commandBuilder.buildGitPushCmd(sourceConfig,
				true, workDirPath);
		getExecutor().execute(pushCommand, "push", getAgent());
	}
}
