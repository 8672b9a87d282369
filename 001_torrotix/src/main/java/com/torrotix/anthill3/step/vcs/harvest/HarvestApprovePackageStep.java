/*
 * Builds a single approve-package command from the step's configuration and the build profile's
 * source config, then runs it on the step's agent through the executor under the name
 * "approve-package". The step keeps its config from construction, while perform reads the current
 * job trace at run time, so the source config is fetched on each run rather than stored.
 */
package com.torrotix.anthill3.step.vcs.harvest;

import com.torrotix.anthill3.command.vcs.harvest.HarvestCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.harvest.HarvestApprovePackageStepConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.harvest.HarvestApprovePackageCommand;

public class HarvestApprovePackageStep extends AbstractVcsStep {

    private static final long serialVersionUID = 7849675620843928135L;
    /**
     * Supplies the package names, the rejected flag, the comment and the process name passed to
     * the builder; it is assigned only by the constructor.
     */
    private HarvestApprovePackageStepConfig stepConfig = null;
    
    /**
     * The constructor for the step
     * @param stepConfig The config object for this step
     */
    public HarvestApprovePackageStep(HarvestApprovePackageStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    /**
     * Casts the build profile's source config, so a profile holding any other source config type
     * makes this throw ClassCastException.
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
        final HarvestApprovePackageCommand command = commandBuilder
                .buildHarvestApprovePackageCmd(
                        getHarvestSourceConfig(jobTrace),
                        stepConfig.getPackageNames(),
                        stepConfig.isRejected(),
                        stepConfig.getComment(),
                        stepConfig.getProcessName());

        getExecutor().execute(command, "approve-package", getAgent());
    }
}
