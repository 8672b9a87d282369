/*
 * Labels the Dimensions workset contents in the current work directory. perform takes the label
 * from the step config with parameters resolved, or falls back to the workspace version when none
 * is configured. It stores that label with setLabel, sanitizes it through the repository and runs
 * a label-version command on the path held by WorkDirPath. With no workset name it only logs a
 * message.
 */
package com.torrotix.anthill3.step.vcs.dimensions;

import com.torrotix.anthill3.command.vcs.dimensions.DimensionsCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsLabelStepConfig;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.dimensions.DimensionsLabelVersionCommand;

import org.apache.log4j.Logger;

public class DimensionsLabelStep extends LabelStep {
    
    /** log4j logger */
    private static final Logger log = Logger.getLogger(
        DimensionsLabelStep.class.getName());
    
    /**
     * Its label string may be null, which selects the workspace-version fallback.
     */
    private DimensionsLabelStepConfig stepConfig;

    /**
     * Constructor
     */
    public DimensionsLabelStep(DimensionsLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    

    public DimensionsSourceConfig getDimensionsSourceConfig(
            JobTrace jobTrace) {
        return (DimensionsSourceConfig) jobTrace.getBuildProfile()
                .getSourceConfig();
    }
    
    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        // The directory comes from WorkDirPath, which the populate and cleanup steps in this
        // package set; this step does not build it from the source config.
        Path workDirPath = WorkDirPath.getPath();

        DimensionsSourceConfig sourceConfig = getDimensionsSourceConfig(jobTrace);
        if (sourceConfig.getWorksetName() != null) {

            String labelStr = stepConfig.getLabelString();
            if (labelStr == null) {
                // Example: with no label configured and a workspace version of 1.4, the label
                // becomes 1.4 without parameter resolution.
                labelStr = WorkspaceVersion.get();
                setLabel(labelStr);
            } else {
                String resolvedLabelStr = ParameterResolver.resolve(labelStr);
                setLabel(resolvedLabelStr);
            }

            // setLabel keeps the unsanitized label, while the command gets the sanitized form.
            final String sanitizedLabel = sourceConfig.getRepository().
                    sanitizeLabel(getLabel());

            DimensionsCommandBuilder commandBuilder = 
                DimensionsCommandBuilder.getInstance();
            DimensionsLabelVersionCommand command = 
                commandBuilder.buildDimensionsLabelVersionCommand(sourceConfig,
                        sanitizedLabel, workDirPath);

            getExecutor().execute(command, "label", getAgent());
        } else {
            log.info("Unable to process the DimensionsLabelStep "
                        + "without a Workset");
        }
    }
}
