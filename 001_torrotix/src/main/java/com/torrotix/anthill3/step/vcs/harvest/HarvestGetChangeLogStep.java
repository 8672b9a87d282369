/*
 * Collects change logs for the build's source and stores each summary in the job session, keyed by
 * the source config. It writes one XML file per resolved package, or a single file when no package
 * is set. The base class supplies the start date to perform0, and the end date comes from an
 * optional script or else from the workspace date. Nothing runs when the source config names a
 * snapshot. Each summary's user-to-date map is also handed to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.harvest;

import com.torrotix.anthill3.command.vcs.harvest.HarvestCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.harvest.HarvestGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.harvest.HarvestGetChangelogCommand;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class HarvestGetChangeLogStep extends GetChangeLogStep {

    private static final long serialVersionUID = 7849675620843928135L;

    /**
     * The constructor for the step.
     * @param stepConfig The config object for this step
     */
    public HarvestGetChangeLogStep(HarvestGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public HarvestSourceConfig getHarvestSourceConfig(JobTrace jobTrace) {
        return (HarvestSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Perform the step operation.
     * @throws CommandException If the command execution fails
     */
    @Override
    public void perform0(Date startDate) throws CommandException {
        final Session session = getExecutor().getSession();
        final JobTrace jobTrace = getExecutor().getJobTrace();
        final HarvestSourceConfig config = getHarvestSourceConfig(jobTrace);
        // Cast so the end-date script can be read from the step config.
        final HarvestGetChangelogStepConfig harvGetChangeLogStepConfig = (HarvestGetChangelogStepConfig) stepConfig;

        // A null or whitespace-only snapshot means change logs are fetched; any non-blank snapshot
        // skips the whole step.
        if ((config.getSnapshot() == null) || (config.getSnapshot().trim().length() == 0)) {
            final Date endDate;
            // The script is evaluated with no variables bound, and any result other than a Date,
            // including null, fails with IllegalStateException.
            if (StringUtils.isNotEmpty(harvGetChangeLogStepConfig.getEndDateScript())) {
                final Object endDateObj = ScriptEvaluator.evaluate(
                        harvGetChangeLogStepConfig.getEndDateScript(),
                        new String[0],
                        new Object[0]);

                if (endDateObj instanceof Date) {
                    endDate = (Date) endDateObj;
                }
                else {
                    throw new IllegalStateException("End Date Script did not return a Date Object!");
                }
            }
            else {
                // Without a script, the end date is the workspace date.
                endDate = WorkspaceDate.getDate();
            }

            // This is the agent-side change-log directory, and each change-log file below is
            // created as a child of this path.
            String changelogPathStr = ChangeLogPathHelper.getInstance()
                .getAgentChangeLogDirPath(jobTrace);
            Path changelogPath = PathBuilder.buildPath(changelogPathStr);

            final HarvestCommandBuilder commandBuilder = HarvestCommandBuilder.getInstance();
            HarvestGetChangelogCommand command = null;

            if (StringUtils.isNotEmpty(config.getPackageName())) {
                String packageNames = null;

                // Pull the names out and resolve them.
                packageNames = ParameterResolver.resolve(config.getPackageName());

                // Our packageNames are a comma delimited list, so let's split it up.
                final String[] packageNameArray = packageNames.split(",");

                // Loop through packages.  Request a change log for each package.

                for (int i = 0; i < packageNameArray.length; i++) {
                    // Blank entries are skipped but the index still advances, so "a,,b" yields
                    // change-log-0.xml and change-log-2.xml, with command names get-changelog-0
                    // and get-changelog-2.
                    if (StringUtils.isNotBlank(packageNameArray[i])) {
                        Path changeLogPath = new CompoundPath(changelogPath, "change-log-" + i + ".xml", false);

                        // Each command receives the trimmed package name and the JVM's default
                        // time zone, read from Calendar.
                        command = commandBuilder
                            .buildHarvestGetChangelogCmd(
                                    getHarvestSourceConfig(jobTrace),
                                    startDate,
                                    endDate,
                                    Calendar.getInstance().getTimeZone(),
                                    changeLogPath,
                                    packageNameArray[i].trim());

                        final String cmdName = "get-changelog-" + i;
                        final ChangeLogSummary summary =
                            (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());

                        // Every summary is added under the same source-config key, whether it
                        // comes from one package or from many.
                        session.addKeyValue(getHarvestSourceConfig(jobTrace), summary);
                        recordRepositoryUsers(summary.getUser2DateMap());
                    }
                }
            }
            else {
                // With no package name, a single log goes to change-log-.xml and the builder
                // receives a null package.
                Path changeLogPath = new CompoundPath(changelogPath, "change-log-.xml", false);

                command = commandBuilder
                    .buildHarvestGetChangelogCmd(
                            getHarvestSourceConfig(jobTrace),
                            startDate,
                            endDate,
                            Calendar.getInstance().getTimeZone(),
                            changeLogPath,
                            null);

                // The executor's result is cast to ChangeLogSummary so that recordRepositoryUsers
                // can receive its user-to-date map.
                final ChangeLogSummary summary =
                    (ChangeLogSummary) getExecutor().execute(command, "get-changelog", getAgent());

                session.addKeyValue(getHarvestSourceConfig(jobTrace), summary);
                recordRepositoryUsers(summary.getUser2DateMap());
            }
        }
    }
}
