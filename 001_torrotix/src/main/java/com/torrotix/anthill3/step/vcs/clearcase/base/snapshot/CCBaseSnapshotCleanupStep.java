/*
 * Removes view-private files from a ClearCase base snapshot view when the build profile's source
 * config asks for it. perform first makes sure a work directory path exists. When WorkDirPath
 * holds none, it builds one from the source config's work dir script and stores it. It then builds
 * a cleanup command for that path and runs it on the step's agent.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.snapshot;

import com.torrotix.anthill3.command.vcs.clearcase.base.snapshot.CCBaseSnapshotCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotCleanupStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseCleanupCommand;

public class CCBaseSnapshotCleanupStep extends CleanupStep {
    
    public CCBaseSnapshotCleanupStep(CCBaseSnapshotCleanupStepConfig stepConfig) {
    }

    /**
     * Casts the build profile's source config, so a profile with another kind of source config
     * makes this throw ClassCastException.
     */
    public CCBaseSnapshotSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCBaseSnapshotSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        if (workDirPath == null) {
            // build path from the source config's work dir script
            WorkDirScript workDirScript = getClearCaseSourceConfig(jobTrace).getWorkDirScript();
            workDirPath = PathBuilder.buildPath(workDirScript);
            // The path is stored even when the cleanup below is skipped, so later reads of
            // WorkDirPath return it.
            WorkDirPath.setPath(workDirPath);
        }
        
        if (getClearCaseSourceConfig(jobTrace).getRemoveViewPrivateFiles()) {
            CCBaseSnapshotCommandBuilder commandBuilder = CCBaseSnapshotCommandBuilder.getInstance();
            ClearCaseCleanupCommand command = commandBuilder.buildClearCaseCleanupCommand(getClearCaseSourceConfig(jobTrace), workDirPath); 
            getExecutor().execute(command, "cleanup", getAgent());
        }
    }
}
