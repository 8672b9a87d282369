/*
 * Tags a Mercurial revision with a label, pushes the tag, then updates the working copy to the
 * stored or configured revision when one exists. perform takes the label from the step config and
 * resolves its parameters, or falls back to the workspace version when no label is set, then
 * sanitizes it through the repository. The revision to tag is the one
 * MercurialPopulateWorkspaceStep stored on the build life under REVISION_NUMBER, if any. Tag, push
 * and update run in that order on the agent, in the directory published through WorkDirPath.
 */
package com.torrotix.anthill3.step.vcs.mercurial;

import com.torrotix.anthill3.command.vcs.mercurial.MercurialCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.source.mercurial.MercurialLabelStepConfig;
import com.torrotix.anthill3.domain.source.mercurial.MercurialSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.mercurial.MercurialPushCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialTagCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialUpdateCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MercurialLabelStep extends LabelStep {
    private static final long serialVersionUID = 7849675620843928135L;
    private static final Logger log = Logger.getLogger(MercurialLabelStep.class.getName());

    /**
     * Supplies the label string, message and force flag read during perform; it is set once in the
     * constructor.
     */
    private MercurialLabelStepConfig stepConfig = null;

    public MercurialLabelStep(MercurialLabelStepConfig config) {
        stepConfig = config;
    }

    public MercurialSourceConfig getMercurialSourceConfig(JobTrace jobTrace) {
        return (MercurialSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        MercurialSourceConfig sourceConfig = this.getMercurialSourceConfig(jobTrace);

        String labelStr = stepConfig.getLabelString();

        // Only null counts as no label: an empty string is not null, so it goes through
        // ParameterResolver, while the workspace-version fallback is used unresolved.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            this.setLabel(labelStr);
        }
        else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            this.setLabel(resolvedLabelStr);
        }

        // getLabel returns the value set just above, so the sanitized label derives from either
        // the resolved label or the fallback.
        String sanitizedLabel = sourceConfig.getRepository().sanitizeLabel(getLabel());
        String revisionNumber = null;

        // The cast requires the job trace to be a BuildLifeJobTrace. trimToNull turns a blank
        // stored property into null, so the checks below treat it as absent.
        revisionNumber = StringUtils.trimToNull(((BuildLifeJobTrace) getExecutor().getJobTrace()).getBuildLife().getProperty(MercurialPopulateWorkspaceStep.REVISION_NUMBER));

        // These branches only log which revision is tagged; the tag command always receives
        // revisionNumber itself, which may be null.
        if (revisionNumber != null) {
            log.debug("Tagging revision " + revisionNumber);
        }
        else if (StringUtils.isNotEmpty(sourceConfig.getRevision())) {
            log.debug("Tagging revision or tag " + sourceConfig.getRevision());
        }
        else {
            log.debug("Tagging current revision");
        }

        MercurialCommandBuilder commandBuilder = MercurialCommandBuilder.getInstance();
        MercurialTagCommand tagCommand = commandBuilder.buildMercurialTagCmd(sourceConfig, sanitizedLabel, revisionNumber, stepConfig.getMessage(), workDirPath);
        getExecutor().execute(tagCommand, "tag", getAgent());

        // The push runs after the tag command so that the new tag is included in what is pushed.
        MercurialPushCommand pushCommand = commandBuilder.buildMercurialPushCmd(sourceConfig, stepConfig.isForce(), workDirPath);
        getExecutor().execute(pushCommand, "push", getAgent());

        // Example: a stored revision "42" gives updateRev "42"; with no stored revision and a
        // config revision "release" it is "release"; if both are empty, the update is skipped.
        String updateRev = StringUtils.defaultIfEmpty(revisionNumber, sourceConfig.getRevision());

        if (!StringUtils.isEmpty(updateRev)) {
            MercurialUpdateCommand command = commandBuilder.buildMercurialUpdateCmd(sourceConfig, updateRev, workDirPath);
            getExecutor().execute(command, "update to originial revision", getAgent());
        }
    }
}
