/*
 * Applies a label for the current job through the ClearCase UCM label command. The label text
 * comes from the step config with workspace and build life properties resolved, or from the
 * workspace version when none is configured; an optional message is resolved the same way. The
 * repository sanitizes the label before it goes to the command together with the step's
 * components, force-on-no-changes flag, label behavior and alternative view name.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCLabelStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseLabelCommand;

public class ClearCaseLabelStep
extends LabelStep {

    private static final long serialVersionUID = 7849675620843928135L;
    private CCLabelStepConfig stepConfig = null;

    public ClearCaseLabelStep(CCLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (ClearCaseSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /*
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
    throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
        String labelStr = stepConfig.getLabelString();
        // With no configured label, the workspace version is used as it is, without property
        // resolution.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr);
        }
        else {
            // resolve any workspace and build life properties
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }

        // A null message leaves whatever message the step already holds.
        if (stepConfig.getMessage() != null) {
            setMessage(ParameterResolver.resolve(stepConfig.getMessage()));
        }

        // The sanitized form goes only to the command; getLabel still returns the unsanitized
        // value set above.
        ClearCaseLabelCommand command = commandBuilder.buildClearCaseLabelCommand(
                getClearCaseSourceConfig(jobTrace), getClearCaseSourceConfig(jobTrace).getRepository().
                        sanitizeLabel(getLabel()), getMessage(), stepConfig.getComponents(),
                        stepConfig.isForceBaselineOnNoChanges(), stepConfig.getLabelBehavior(), stepConfig.getAlternativeViewName());
        getExecutor().execute(command, "label", getAgent());
    }
}
