/*
 * Populates the workspace for a file-based source only by resolving the working directory: it
 * builds a path from the source config's work-dir script and publishes it through the WorkDirPath
 * property, without copying or fetching anything. FileGetChangeLogStep reads that property instead
 * of rebuilding the path.
 */
package com.torrotix.anthill3.step.vcs.file;

import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.file.FilePopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.file.FileSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;

public class FilePopulateWorkspaceStep extends PopulateWorkspaceStep {

    private static final long serialVersionUID = 3196405018212989405L;

    /**
     * Kept for its releasing-prior-locks flag, which perform hands to WorkDirPath.setPath.
     */
    private final FilePopulateWorkspaceStepConfig stepConfig;

    public FilePopulateWorkspaceStep(FilePopulateWorkspaceStepConfig stepConfig) {
        super();
        this.stepConfig = stepConfig;
    }

    /**
     * The cast fails with a ClassCastException if the build profile's source config is not a file
     * source.
     */
    public FileSourceConfig getFileSourceConfig(JobTrace jobTrace) {
        FileSourceConfig sourceConfig =
            (FileSourceConfig) jobTrace.getBuildProfile().getSourceConfig();

        return sourceConfig;
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();

        WorkDirScript workDirConfig = getFileSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);

        // Publishing the path here lets FileGetChangeLogStep skip its own rebuild; the lock flag
        // comes from this step's config.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
    }
}
