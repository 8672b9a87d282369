/*
 * Produces a change log for a file-based source between a given start date and the workspace date
 * by running a file changelog command on the agent. The working directory comes from the
 * WorkDirPath property set by an earlier populate step. When that property is null, the directory
 * is rebuilt from the source config's work-dir script. The command writes change-log.xml into the
 * agent's change-log directory for this job trace, and the returned summary is stored in the
 * session keyed by the source config.
 */
package com.torrotix.anthill3.step.vcs.file;

import com.torrotix.anthill3.command.vcs.file.FileCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.file.FileGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.file.FileSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.file.FileGetChangelogCommand;

import java.util.Date;

public class FileGetChangeLogStep extends GetChangeLogStep {

    private static final long serialVersionUID  = 7849675620843928135L;

    public FileGetChangeLogStep(FileGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }


    /**
     * Casts the build profile's source config to the file type, so a profile with another source
     * type fails here with a ClassCastException.
     */
    public FileSourceConfig getFileSourceConfig(JobTrace jobTrace) {
        FileSourceConfig sourceConfig =
            (FileSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
        return sourceConfig;
    }


    @Override
    public void perform0(Date startDate) throws CommandException {

        JobTrace jobTrace = getExecutor().getJobTrace();
        Session session = getExecutor().getSession();

        Path workDirPath = WorkDirPath.getPath();
        // Null means no step has published a path in this run; rebuilding from the work-dir script
        // gives the same directory FilePopulateWorkspaceStep would publish.
        if (workDirPath == null) {
            WorkDirScript workDirConfig = getFileSourceConfig(jobTrace).getWorkDirScript();
            workDirPath = PathBuilder.buildPath(workDirConfig);
        }

        FileSourceConfig sourceConfig = getFileSourceConfig(jobTrace);

        // The range ends at the WorkspaceDate property rather than at the current time.
        Date endDate = WorkspaceDate.getDate();

        log.info("Getting changes from " + startDate + " to " + endDate);
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);

        FileCommandBuilder commandBuilder = FileCommandBuilder.getInstance();
        // The output file name is fixed, so every run for the same job trace targets the same
        // change-log.xml under that directory.
        Path changeLogPath = new CompoundPath(changelogPath, "change-log.xml", false);
        FileGetChangelogCommand command =  commandBuilder.buildFileGetChangelogCmd(sourceConfig, startDate, endDate, changeLogPath, workDirPath);
        String cmdName = "get-changelog";
        // The execute result is cast to ChangeLogSummary, so the command must return that type.
        ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
        session.addKeyValue(sourceConfig, summary);
    }
}
