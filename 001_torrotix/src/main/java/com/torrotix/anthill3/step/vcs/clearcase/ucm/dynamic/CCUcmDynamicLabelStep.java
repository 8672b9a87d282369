/*
 * Applies a ClearCase label for a dynamic UCM source. The label comes from the step config, or
 * from the workspace version when that string is null or empty. A given string first has its
 * parameters resolved. The stored label is sanitized by the repository before being passed with
 * the message, components, force-on-no-changes flag, label behavior and alternative view name to
 * the label command, which runs under the name "label".
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.dynamic.CCUCMDynamicCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicLabelStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseLabelCommand;

public class CCUcmDynamicLabelStep extends LabelStep {

    private static final long serialVersionUID = 7849675620843928135L;

    /**
     * Holds the config given to the constructor; perform reads the label string, components and
     * flags from it.
     */
    private CCUcmDynamicLabelStepConfig stepConfig = null;
    
	public CCUcmDynamicLabelStep(CCUcmDynamicLabelStepConfig stepConfig) {
        super();

        this.stepConfig = stepConfig;
    }

    public CCUcmDynamicSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCUcmDynamicSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }


    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {

        JobTrace jobTrace = getExecutor().getJobTrace();
        
		CCUCMDynamicCommandBuilder commandBuilder = CCUCMDynamicCommandBuilder.getInstance();
		
		//allow for auto-labels (project version) when label string is empty
		String labelStr = stepConfig.getLabelString();
		// Only null or a zero-length string selects the workspace version; a string of spaces is
		// passed to the resolver instead.
		if (labelStr == null || labelStr.length() == 0) {
			labelStr = WorkspaceVersion.get();
			// setLabel keeps the unsanitized value; sanitizing happens only when building the
			// command argument below.
			setLabel(labelStr);
		} else {
			//parse label string for direct label entry
			String resolvedLabelStr = ParameterResolver.resolve(labelStr);
			setLabel(resolvedLabelStr);
		}

		// getLabel returns the value just set by either branch, so the label is always chosen
		// before the command is built.
		ClearCaseLabelCommand command =
            commandBuilder.buildClearCaseLabelCommand(getClearCaseSourceConfig(jobTrace),
                    getClearCaseSourceConfig(jobTrace).getRepository().sanitizeLabel(getLabel()), getMessage(),
                    stepConfig.getComponents(), stepConfig.isForceBaselineOnNoChanges(),
                    stepConfig.getLabelBehavior(), stepConfig.getAlternativeViewName());
        
        getExecutor().execute(command, "label", getAgent());
    }

}
