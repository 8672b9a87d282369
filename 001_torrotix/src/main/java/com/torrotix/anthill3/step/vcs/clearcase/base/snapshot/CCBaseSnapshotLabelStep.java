/*
 * Applies a label to the ClearCase snapshot view in the work directory. perform picks the label
 * text and stores it with setLabel. It then builds a label command from the source config, the
 * work directory path, the sanitized label and getMessage, and runs it on the agent.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.snapshot;

import com.torrotix.anthill3.command.vcs.clearcase.base.snapshot.CCBaseSnapshotCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotLabelStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseLabelCommand;

public class CCBaseSnapshotLabelStep extends LabelStep {

    private static final long serialVersionUID = 7849675620843928135L;
    
    /**
     * Holds the label string; a null label string means the workspace version is used instead.
     */
    private CCBaseSnapshotLabelStepConfig stepConfig = null;
    
    public CCBaseSnapshotLabelStep(CCBaseSnapshotLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public CCBaseSnapshotSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCBaseSnapshotSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        CCBaseSnapshotCommandBuilder commandBuilder = CCBaseSnapshotCommandBuilder.getInstance();
        Path workDirPath = WorkDirPath.getPath();
        String labelStr = stepConfig.getLabelString();
        
        // A configured label is passed through ParameterResolver before use, while the workspace
        // version fallback is used without resolution.
        if (labelStr == null) {
            // use default label from workspace version
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr); 
        }
        else {
            // use resolved label string
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr); 
        }
        // Sanitizing applies only to the value handed to the command; the label kept by setLabel
        // stays unsanitized, so getLabel and the applied label can differ.
        ClearCaseLabelCommand command = commandBuilder.buildClearCaseLabelCommand(getClearCaseSourceConfig(jobTrace), workDirPath,
                getClearCaseSourceConfig(jobTrace).getRepository().sanitizeLabel(getLabel()), getMessage());
        getExecutor().execute(command, "label", getAgent());
    }
}
