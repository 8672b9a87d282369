/*
 * Runs the ClearCase cleanup command for the current job on its agent. The command is built from
 * the build profile's source config, which is cast to the ClearCase UCM snapshot type, and the
 * executor runs it under the name "cleanup".
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCCleanupStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseCleanupCommand;

public class ClearCaseCleanupStep
extends AbstractVcsStep {

    private static final long serialVersionUID = 3196405018212989405L;

    public ClearCaseCleanupStep(CCCleanupStepConfig stepConfig) {
    }

    /**
     * Casts the job's build-profile source config, so a build profile set up with another kind of
     * source makes this throw a ClassCastException.
     */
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

        ClearCaseCleanupCommand command = commandBuilder.buildClearCaseCleanupCommand(
                getClearCaseSourceConfig(jobTrace));
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
