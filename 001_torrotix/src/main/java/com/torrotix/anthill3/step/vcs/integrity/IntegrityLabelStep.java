/*
 * Applies a label to the repository state for the job. perform picks the label text and stores it
 * through setLabel, then sanitizes it with the source repository's rules. Finally it runs a
 * label-version command carrying that label and getMessage() against the working directory in
 * WorkDirPath.
 */
package com.torrotix.anthill3.step.vcs.integrity;

import com.torrotix.anthill3.command.vcs.integrity.IntegrityCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.integrity.IntegrityLabelStepConfig;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.integrity.IntegrityLabelVersionCommand;

public class IntegrityLabelStep extends LabelStep {
    /**
     * Supplies the optional label string; perform dereferences the config itself without a check,
     * so it must be non-null.
     */
    private IntegrityLabelStepConfig stepConfig = null;

    public IntegrityLabelStep(IntegrityLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public IntegritySourceConfig getIntegritySourceConfig(JobTrace jobTrace) {
        return (IntegritySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();        
        Path workDirPath = WorkDirPath.getPath();
        IntegritySourceConfig sourceConfig = getIntegritySourceConfig(jobTrace);
        String labelStr = stepConfig.getLabelString();
        // With no configured label, the workspace version is used as it is. A configured label is
        // passed through ParameterResolver first, so parameters in it are resolved before use.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr);
        }
        else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }
        // Sanitizing happens after setLabel, so getLabel keeps the unsanitized text and only the
        // command receives the sanitized form.
        String sanitizedLabel = getIntegritySourceConfig(jobTrace).getRepository().sanitizeLabel(getLabel());
        
        IntegrityCommandBuilder commandBuilder = IntegrityCommandBuilder.getInstance();
        IntegrityLabelVersionCommand command = commandBuilder.buildIntegrityLabelVersionCmd(sourceConfig,
                                                                                               sanitizedLabel, getMessage(),
                                                                                               workDirPath);
        
        getExecutor().execute(command, "label", getAgent());
    }

}
