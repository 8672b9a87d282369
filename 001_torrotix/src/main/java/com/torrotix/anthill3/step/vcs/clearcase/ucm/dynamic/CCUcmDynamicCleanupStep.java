/*
 * Runs a ClearCase cleanup command on the step's agent, but only when the dynamic UCM source
 * config of the job's build profile asks for view-private files to be removed. Otherwise it logs a
 * warning and does nothing. The source config is read from the job trace each time it is needed
 * rather than kept in the step.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.dynamic.CCUCMDynamicCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicCleanupStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseCleanupCommand;

import org.apache.log4j.Logger;

public class CCUcmDynamicCleanupStep extends CleanupStep {

    private static final long serialVersionUID = 3196405018212989405L;
    private static final Logger log = Logger.getLogger(CCUcmDynamicCleanupStep.class.getName());
    
    public CCUcmDynamicCleanupStep(CCUcmDynamicCleanupStepConfig stepConfig) {
        super();
    }

    /**
     * Casts the build profile's source config, so a profile whose source config is not a
     * CCUcmDynamicSourceConfig fails here with a ClassCastException.
     */
    public CCUcmDynamicSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCUcmDynamicSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }


    @Override
    public void perform() throws CommandException {

        JobTrace jobTrace = getExecutor().getJobTrace();

        // The removal flag is the only gate; when it is false, no command is built or executed.
        if (getClearCaseSourceConfig(jobTrace).getRemoveViewPrivateFiles()) {
            
            CCUCMDynamicCommandBuilder commandBuilder = CCUCMDynamicCommandBuilder.getInstance();

            ClearCaseCleanupCommand command =
                commandBuilder.buildClearCaseCleanupCommand(getClearCaseSourceConfig(jobTrace));

            // Runs under the command name "cleanup" on the step's agent; a CommandException from
            // the executor propagates out of perform.
            getExecutor().execute(command, "cleanup", getAgent());
        } else {
            log.warn("No Action taken because SourceConfiguration is not set to remove view private files");
        }

        
    }

}
