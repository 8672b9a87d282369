/*
 * Runs an svn cleanup on the work directory of the build profile's Subversion source config. The
 * directory path is built from the config's work-dir script and stored in WorkDirPath before the
 * command runs, so steps that read WorkDirPath.getPath() see the same directory.
 */
package com.torrotix.anthill3.step.vcs.svn;

import com.torrotix.anthill3.command.vcs.svndriver.SvnCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.svn.SvnCleanupStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.subversion.SvnCleanupCommand;

public class SvnCleanupStep extends CleanupStep {
    private static final long serialVersionUID = 3196405018212989405L;

    // Constructor
    public SvnCleanupStep(SvnCleanupStepConfig stepConfig_) {
    }

    /**
     * Assumes the build profile's source config is an SvnSourceConfig; any other type makes the
     * cast throw ClassCastException.
     */
    public SvnSourceConfig getSvnSourceConfig(
            JobTrace jobTrace_) {

        return (SvnSourceConfig) jobTrace_.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform()
        throws CommandException {

        // Check the source config
        JobTrace jobTrace = getExecutor().getJobTrace();
        WorkDirScript workDirConfig = getSvnSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        WorkDirPath.setPath(workDirPath);

        SvnCommandBuilder commandBuilder = SvnCommandBuilder.getInstance();
        SvnCleanupCommand command = commandBuilder.buildSvnCleanupCommand(workDirPath);
        // The command is executed under the name "cleanup" on this step's agent.
        getExecutor().execute(command, "cleanup", getAgent());
    }

}
