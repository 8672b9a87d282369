/*
 * Promotes the configured packages. perform builds one promote-package command from the step
 * config's package names and process name plus the build profile's source config, then runs it on
 * the step's agent through the executor. The source config is read from the current job trace on
 * each run.
 */
package com.torrotix.anthill3.step.vcs.harvest;

import com.torrotix.anthill3.command.vcs.harvest.HarvestCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.harvest.HarvestPromotePackageStepConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.harvest.HarvestPromotePackageCommand;

public class HarvestPromotePackageStep
    extends AbstractVcsStep {
    private static final long serialVersionUID = 7849675620843928135L;

    /**
     * Supplies the package names and process name; it is assigned only in the constructor.
     */
    private HarvestPromotePackageStepConfig stepConfig = null;
    
    /**
     * The constructor for the step
     * @param stepConfig The config object for this step
     */
    public HarvestPromotePackageStep(HarvestPromotePackageStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    /**
     * The cast throws ClassCastException when the profile's source config is of another type.
     */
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

        final HarvestCommandBuilder commandBuilder = HarvestCommandBuilder.getInstance();
        final HarvestPromotePackageCommand command
            = commandBuilder.buildHarvestPromotePackageCmd(
                getHarvestSourceConfig(jobTrace),
                stepConfig.getPackageNames(),
                stepConfig.getProcessName());

        getExecutor().execute(command, "promote-package", getAgent());
    }
}
