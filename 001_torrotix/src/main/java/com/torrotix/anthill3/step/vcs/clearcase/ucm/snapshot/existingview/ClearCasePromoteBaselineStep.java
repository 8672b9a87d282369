/*
 * Promotes a configured label to a configured level for the current job. The step config must
 * supply both the label and the level strings, and each has its properties resolved; a missing one
 * stops the step with a CommandException before any command runs. The resolved values and the step
 * config's message go to the promote-baseline command, which the executor runs on the agent.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCPromoteBaselineStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCasePromoteBaselineCommand;

public class ClearCasePromoteBaselineStep
extends AbstractVcsStep {

    private static final long serialVersionUID = 3196405018212989405L;
    private CCPromoteBaselineStepConfig stepConfig = null;

    public ClearCasePromoteBaselineStep(CCPromoteBaselineStepConfig stepConfig) {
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
        String labelStr = stepConfig.getLabelStr();
        String levelStr = stepConfig.getLevelStr();

        // The label is checked first, so when both label and level are missing only the label
        // error is reported.
        if (labelStr == null) {
            throw new CommandException("No label configured to promote!");
        }
        else {
            // resolve any workspace and build life properties
            labelStr = ParameterResolver.resolve(labelStr);
        }

        if (levelStr == null) {
            throw new CommandException("No level configured to promote to!");
        }
        else {
            // resolve any workspace and build life properties
            levelStr = ParameterResolver.resolve(levelStr);
        }

        // Unlike the label and level, the message is passed on without property resolution.
        ClearCasePromoteBaselineCommand command = commandBuilder.
            buildClearCasePromoteBaselineCommand(getClearCaseSourceConfig(jobTrace),
                    labelStr, levelStr, stepConfig.getMessage());

        getExecutor().execute(command, "promote-baseline", getAgent());
    }
}
