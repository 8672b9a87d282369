/*
 * For each module of the AccuRev source config, runs a get-changelog command on the agent covering
 * the span from the baseline date passed to perform0 up to the published workspace date. Each
 * module's output goes to its own XML file in the agent's change-log directory for this job trace.
 * Each returned ChangeLogSummary is added to the session under the source config, and its users
 * are passed to recordRepositoryUsers. The working directory and workspace date are read from
 * WorkDirPath and WorkspaceDate, so they must already be set when perform0 runs.
 */
package com.torrotix.anthill3.step.vcs.accurev.newworkspace;

import com.torrotix.anthill3.command.vcs.accurev.newworkspace.AccurevCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevGetChangelogCommand;

import java.util.Date;

public class AccurevGetChangeLogStep extends GetChangeLogStep {
    
    public AccurevGetChangeLogStep(AccurevGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public AccurevSourceConfig getAccurevSourceConfig(JobTrace jobTrace) {
        return (AccurevSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform0(Date baseLineDate) throws CommandException {
        Session session = getExecutor().getSession();
        // Both the working directory and the workspace date are shared values that an earlier step
        // has to set.
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        AccurevSourceConfig sourceConfig = getAccurevSourceConfig(jobTrace);
        Date workspaceDate = WorkspaceDate.getDate();

        String changelogPathStr = 
            ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        
        AccurevModule[] moduleArray = sourceConfig.getModuleArray();
        for (int i = 0; i < moduleArray.length; i++) {
            AccurevCommandBuilder commandBuilder = 
                AccurevCommandBuilder.getInstance();
            Path changeLogPath = 
                new CompoundPath(changelogPath, "change-log-" + String.valueOf(i) + ".xml", false);
            AccurevGetChangelogCommand command =
                commandBuilder.buildAccurevGetChangelogCmd(
                        sourceConfig,
                        moduleArray[i],
                        baseLineDate,
                        workspaceDate,
                        changeLogPath,
                        workDirPath);
            // Command names follow the module index, for example get-changelog-2 for the third
            // module.
            String cmdName = "get-changelog-" + i;
            ChangeLogSummary res = (ChangeLogSummary) 
                getExecutor().execute(command, cmdName, getAgent());
            // Every module's summary is added under the same key, the source config itself.
            session.addKeyValue(sourceConfig, res);
            
            // Users are recorded module by module, right after each command returns.
            recordRepositoryUsers(res.getUser2DateMap());
        }        
    }
}
