/*
 * Moves a Dimensions baseline to the status set in the step config. perform reads the baseline
 * name from the "anthill.buildlife.label" property on the request that started the current build
 * life's originating workflow. It then builds an action-baseline command from the source config,
 * that name and the status, and runs it through the executor on the step's agent.
 */
package com.torrotix.anthill3.step.vcs.dimensions;

import com.torrotix.anthill3.command.vcs.dimensions.DimensionsCommandBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsActionBaselineStepConfig;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.dimensions.DimensionsActionBaselineCommand;

/**
 * Dimensions Action Baseline step
 */
public class DimensionsActionBaselineStep extends AbstractVcsStep {

    /**
     * Supplies only the target status handed to the command builder.
     */
    private DimensionsActionBaselineStepConfig stepConfig;

    /**
     * Constructor
     */
    public DimensionsActionBaselineStep(
            DimensionsActionBaselineStepConfig stepConfig) {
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
        getDimensionsSourceConfig(jobTrace);

        DimensionsCommandBuilder commandBuilder = 
            DimensionsCommandBuilder.getInstance();

        // Stays empty when the request carries no label property, and the command is still built
        // and run with that empty baseline.
        String baseline = "";
        // If no current build life is available, the chained calls below fail with
        // NullPointerException before any command is built.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        BuildRequest originatingRequest = buildLife.getOriginatingWorkflow()
                .getRequest();
        if ((originatingRequest.getPropertyValue("anthill.buildlife.label") != null)) {
            PropertyValue propValue = originatingRequest.getPropertyValue("anthill.buildlife.label");
            if (propValue != null) {
                baseline = propValue.getValue();
            }
        }

        DimensionsActionBaselineCommand command = commandBuilder
                .buildDimensionsActionBaselineCommand(
                        getDimensionsSourceConfig(jobTrace),
                        baseline, stepConfig.getStatus());

        getExecutor().execute(command, "action-baseline", getAgent());
    }
}
