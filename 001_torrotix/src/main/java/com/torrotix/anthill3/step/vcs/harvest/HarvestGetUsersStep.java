/*
 * Gathers the repository users active between the inherited start date and the workspace date, and
 * passes each result's user-to-date map to recordRepositoryUsers. When the source config names
 * packages, one get-users command runs for each non-blank package; otherwise a single command runs
 * with no package. A non-blank snapshot in the source config skips everything. No change-log file
 * is written and nothing is stored in the session.
 */
package com.torrotix.anthill3.step.vcs.harvest;

import com.torrotix.anthill3.command.vcs.harvest.HarvestCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.harvest.HarvestGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.harvest.HarvestGetUsersCommand;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class HarvestGetUsersStep
    extends GetUsersStep {

    private static final long serialVersionUID = 7849675620843928135L;

    public HarvestGetUsersStep(HarvestGetUsersStepConfig stepConfig) {
    }

    public HarvestSourceConfig getHarvestSourceConfig(JobTrace jobTrace) {
        return (HarvestSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Perform the step operation.
     * @throws CommandException If the command execution fails
     */
    @Override
    public void perform()
            throws CommandException {
        final JobTrace jobTrace = getExecutor().getJobTrace();
        final HarvestSourceConfig config = getHarvestSourceConfig(jobTrace);

        // A null or whitespace-only snapshot is the only case in which commands run.
        if ((config.getSnapshot() == null) || (config.getSnapshot().trim().length() == 0)) {
            // getStartDate comes from GetUsersStep, and the end date is always the workspace date,
            // with no script override.
            final Date startDate = getStartDate();
            final Date endDate = WorkspaceDate.getDate();

            final HarvestCommandBuilder commandBuilder = HarvestCommandBuilder.getInstance();
            HarvestGetUsersCommand command = null;

            if (StringUtils.isNotEmpty(config.getPackageName())) {
                String packageNames = null;

                // Pull the names out and resolve them.
                packageNames = ParameterResolver.resolve(config.getPackageName());

                // Our packageNames are a comma delimited list, so let's split it up.
                final String[] packageNameArray = packageNames.split(",");

                // Loop through packages.  Request the users for each package.

                for (int i = 0; i < packageNameArray.length; i++) {
                    // Blank entries are skipped while the index still advances, so "x, ,y" runs
                    // get-users-0 and get-users-2. Each entry is passed to the builder exactly as
                    // split, so "x, y" sends " y" with its leading space.
                    if (StringUtils.isNotBlank(packageNameArray[i])) {
                        command = commandBuilder
                            .buildHarvestGetUsersCmd(
                                    getHarvestSourceConfig(jobTrace),
                                    startDate,
                                    endDate,
                                    Calendar.getInstance().getTimeZone(),
                                    packageNameArray[i]);

                        final String cmdName = "get-users-" + i;
                        final ChangeLogSummary summary =
                            (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());

                        recordRepositoryUsers(summary.getUser2DateMap());
                    }
                }
            }
            else {
                // When no package is configured, one command named get-users runs with a null
                // package name.
                command = commandBuilder
                    .buildHarvestGetUsersCmd(
                            getHarvestSourceConfig(jobTrace),
                            startDate,
                            endDate,
                            Calendar.getInstance().getTimeZone(),
                            null);

                final ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(
                        command,
                        "get-users",
                        getAgent());

                recordRepositoryUsers(summary.getUser2DateMap());
            }
        }
    }
}
