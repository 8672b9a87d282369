/*
 * Records which users changed a Dimensions workset between the step's start date and the workspace
 * date. perform runs a get-users command, takes the user-to-date map from the returned summary and
 * passes it to recordRepositoryUsers; no change log file or session entry is written. With no
 * workset name it logs a message and runs nothing. The step config passed to the constructor is
 * not used.
 */
package com.torrotix.anthill3.step.vcs.dimensions;

import com.torrotix.anthill3.command.vcs.dimensions.DimensionsCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.dimensions.DimensionsGetUsersCommand;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Dimensions Get Users step.
 */
public class DimensionsGetUsersStep extends GetUsersStep {

    /**
     * Reports only the skipped case where no workset is configured.
     */
    private static final Logger log = Logger.getLogger(
            DimensionsGetUsersStep.class.getName());

    /**
     * Constructor
     */
    public DimensionsGetUsersStep(DimensionsGetUsersStepConfig stepConfig) {
    }
    
    public DimensionsSourceConfig getDimensionsSourceConfig(
            JobTrace jobTrace) {
        return (DimensionsSourceConfig) jobTrace.getBuildProfile()
                .getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();

        // Both dates are read before the workset check, so they are fetched even when no command
        // runs.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();
        DimensionsSourceConfig sourceConfig = getDimensionsSourceConfig(jobTrace);
        if (sourceConfig.getWorksetName() != null) {
            DimensionsCommandBuilder commandBuilder = 
                DimensionsCommandBuilder.getInstance();
            DimensionsGetUsersCommand command = commandBuilder
                    .buildDimensionsGetUsersCommand(sourceConfig,
                            startDate, endDate);

            // Cast to ChangeLogSummary; a different result type throws ClassCastException before
            // any users are recorded.
            ChangeLogSummary summary = 
                (ChangeLogSummary) getExecutor().execute(command, "get-users",
                    getAgent());
            recordRepositoryUsers(summary.getUser2DateMap());
        } else {
            log.info("Unable to process the DimensionsGetUsersStep "
                    + "without a Workset");
        }
    }
}
