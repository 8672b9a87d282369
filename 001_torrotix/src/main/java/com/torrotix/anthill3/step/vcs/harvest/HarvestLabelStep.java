/*
 * Applies a label to the source at the workspace date. perform chooses the label text, stores it
 * through setLabel, sanitizes it with the source repository's rules, and runs one label-version
 * command on the step's agent. It reads the work-directory path and workspace date as they are
 * currently set in WorkDirPath and WorkspaceDate.
 */
package com.torrotix.anthill3.step.vcs.harvest;

import com.torrotix.anthill3.command.vcs.harvest.HarvestCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.harvest.HarvestLabelStepConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.harvest.HarvestLabelVersionCommand;

import java.util.Calendar;
import java.util.Date;

public class HarvestLabelStep extends LabelStep {

    private static final long serialVersionUID = 7849675620843928135L;
    /**
     * Supplies the label string, message, process name, package group and visibility flag.
     */
    private HarvestLabelStepConfig stepConfig = null;

    /**
     * The constructor for the step.
     * @param stepConfig The config object for this step
     */
    public HarvestLabelStep(HarvestLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public HarvestSourceConfig getHarvestSourceConfig(JobTrace jobTrace) {
        return (HarvestSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Perform the step operation.
     * @throws CommandException If the command execution fails
     */
    @Override
    public void perform() throws CommandException {
        final JobTrace jobTrace = getExecutor().getJobTrace();

        final Path workDirPath = WorkDirPath.getPath();

        final Date workspaceDate = WorkspaceDate.getDate();

        final String labelStr = stepConfig.getLabelString();
        // A null label string falls back to the workspace version; any other value, even an empty
        // one, goes through ParameterResolver.
        if (labelStr == null) {
            final String resolvedLabelStr = WorkspaceVersion.get();
            setLabel(resolvedLabelStr);
        }
        else {
            final String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }

        // Sanitization uses the repository's rules, and the command receives this sanitized form
        // rather than the label passed to setLabel.
        final String sanitizedLabel = getHarvestSourceConfig(jobTrace)
                .getRepository()
                .sanitizeLabel(getLabel());

        final HarvestCommandBuilder commandBuilder = HarvestCommandBuilder.getInstance();
        // The JVM default time zone is passed along with the workspace date.
        final HarvestLabelVersionCommand command = commandBuilder.buildHarvestLabelVersionCmd(
                getHarvestSourceConfig(jobTrace),
                sanitizedLabel,
                stepConfig.getMessage(),
                workspaceDate,
                Calendar.getInstance().getTimeZone(),
                stepConfig.getProcessName(),
                stepConfig.getPackageGroup(),
                stepConfig.isVisible(),
                workDirPath);

        getExecutor().execute(command, "label-version", getAgent());
    }
}
