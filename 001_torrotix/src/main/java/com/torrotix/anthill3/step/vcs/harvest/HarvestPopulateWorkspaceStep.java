/*
 * Fills the work directory from the configured source. It builds the work-dir path, publishes it
 * through WorkDirPath, optionally cleans it, then runs checkout commands. A whole-view checkout
 * runs when no package is named or when packages are set to be checked out on the view path, and
 * each non-blank package then gets its own checkout. Both kinds can run in one perform, with the
 * view first and then the packages in listed order.
 */
package com.torrotix.anthill3.step.vcs.harvest;

import com.torrotix.anthill3.command.vcs.harvest.HarvestCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.harvest.HarvestPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.harvest.HarvestPopulateWorkspaceCommand;

import org.apache.commons.lang3.StringUtils;

/**
 *  Class that populates a work directory with source files from Harvest.
 *
 */
public class HarvestPopulateWorkspaceStep
    extends PopulateWorkspaceStep {

    private static final long serialVersionUID = 3196405018212989405L;
    /**
     * Source of the process name, the clean-workspace flag and the release-prior-locks flag; it is
     * set only in the constructor.
     */
    private HarvestPopulateWorkspaceStepConfig stepConfig = null;
    
    /**
     *  Constructor.
     */
    public HarvestPopulateWorkspaceStep(HarvestPopulateWorkspaceStepConfig config) {
        stepConfig = config;
    }

    public HarvestSourceConfig getHarvestSourceConfig(JobTrace jobTrace) {
        return (HarvestSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    /**
     *  Processes the step.
     */
    @Override
    public void perform()
            throws CommandException {

        final JobTrace jobTrace = getJob().getJobTrace();

        final WorkDirScript workDirConfig =
            getHarvestSourceConfig(jobTrace).getWorkDirScript();

        final Path workDirPath =
            PathBuilder.buildPath(workDirConfig);

        // The path is published before cleanup and checkout, so both of them, and any scripts, use
        // this path.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        final HarvestCommandBuilder commandBuilder = HarvestCommandBuilder.getInstance();

        // Cleanup runs first, so it cannot remove files checked out later in this step.
        if (stepConfig.getCleanWorkspace()) {
            final Command cleanup = commandBuilder.buildHarvestCleanupCommand(workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }

        final HarvestSourceConfig config = getHarvestSourceConfig(jobTrace);
        HarvestPopulateWorkspaceCommand command = null;

        // For example, with no package name only this view checkout runs. With package "a,b" and
        // view-path checkout enabled, it runs and is followed by checkouts for a and b. Without
        // that flag, only a and b are checked out.
        if ( StringUtils.isEmpty(config.getPackageName())
                || config.getCheckoutPackagesOnViewPath() )
        {
            command = commandBuilder.buildHarvestPopulateWorkspaceCmd(
                    config,
                    stepConfig.getProcessName(),
                    null,
                    workDirPath);

            getExecutor().execute(command, "populate-workspace", getAgent());
        }

        if (StringUtils.isNotEmpty(config.getPackageName())) {
            String packageNames = null;

            // Pull the names out and resolve them.
            packageNames = ParameterResolver.resolve(config.getPackageName());

            // Our packageNames are a comma delimited list, so let's split it up.
            final String[] packageNameArray = packageNames.split(",");

            // Loop through packages.  Check out each package.
            for (int i = 0; i < packageNameArray.length; i++) {
                // Blank entries are skipped, and names are trimmed both for the command and for
                // its name, so " lib " runs as "check-out-package: lib".
                if (StringUtils.isNotBlank(packageNameArray[i])) {
                    command = commandBuilder.buildHarvestPopulateWorkspaceCmd(
                            config,
                            stepConfig.getProcessName(),
                            packageNameArray[i].trim(),
                            workDirPath);

                    getExecutor().execute(
                        command,
                        "check-out-package: " + packageNameArray[i].trim(),
                        getAgent());
                }
            }
        }
    }
}
