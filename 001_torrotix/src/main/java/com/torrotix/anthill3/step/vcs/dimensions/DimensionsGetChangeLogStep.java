/*
 * Collects the change log of a Dimensions workset between a start date given by the caller and the
 * workspace date. perform0 writes the log to change-log.xml in the agent's change-log directory.
 * It stores the returned summary in the job session keyed by the source config and records the
 * users and dates found in it. With no workset name it logs a message and does nothing else.
 */
package com.torrotix.anthill3.step.vcs.dimensions;

import com.torrotix.anthill3.command.vcs.dimensions.DimensionsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.dimensions.DimensionsGetChangelogCommand;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Dimensions Get Changelog step.
 */
public class DimensionsGetChangeLogStep extends GetChangeLogStep {

    /**
     * Reports only the skipped case where no workset is configured.
     */
    private static final Logger log = Logger.getLogger(
            DimensionsGetChangeLogStep.class.getName());

    /**
     * Constructor
     */
    public DimensionsGetChangeLogStep(GetChangelogStepConfig stepConfig) {
        // The config is handed to the superclass; this class keeps no copy of it.
        super(stepConfig);
    }

    public DimensionsSourceConfig getDimensionsSourceConfig(
            JobTrace jobTrace) {
        return (DimensionsSourceConfig) jobTrace.getBuildProfile()
                .getSourceConfig();
    }

    /**
     * startDate comes from the caller, while endDate is read from WorkspaceDate, so the range ends
     * at the workspace's date rather than the current time.
     */
    @Override
    public void perform0(Date startDate)
            throws CommandException {
        Session session = getExecutor().getSession();
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        DimensionsSourceConfig sourceConfig = getDimensionsSourceConfig(jobTrace);

        // A null workset name skips everything, so no summary is stored in the session and no
        // users are recorded.
        if (sourceConfig.getWorksetName() != null) {
            Date endDate = WorkspaceDate.getDate();

            String changelogPathStr = 
                ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(
                    jobTrace);
            Path changelogPath = PathBuilder.buildPath(changelogPathStr);

            DimensionsCommandBuilder commandBuilder = 
                DimensionsCommandBuilder.getInstance();

            // The file name is fixed, so repeated runs target the same change-log.xml path in the
            // agent's change-log directory.
            Path changeLogPath = new CompoundPath(changelogPath, 
                                            "change-log.xml", false);
            DimensionsGetChangelogCommand command = commandBuilder
                    .buildDimensionsGetChangelogCommand(sourceConfig,
                            startDate, endDate, changeLogPath);

            // The executor's result is cast to ChangeLogSummary; another result type throws
            // ClassCastException before the session is updated.
            ChangeLogSummary summary = 
                (ChangeLogSummary) getExecutor().execute(
                                            command, "get-changelog", getAgent());

            // The summary is stored before users are recorded, so it stays in the session even if
            // recording users throws.
            session.addKeyValue(sourceConfig, summary);
            recordRepositoryUsers(summary.getUser2DateMap());
        } else {
            log.info("Unable to process the DimensionsGetChangeLogStep "
                        + "without a Workset");
        }

    }
}
