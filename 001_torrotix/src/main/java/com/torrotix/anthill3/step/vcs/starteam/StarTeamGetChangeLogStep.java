/*
 * Collects a change log for each module of the job's source config, covering the span from the
 * start date passed in to the workspace date. Each module gets its own command, its own output
 * file change-log-i.xml under the agent's change-log directory, and its own command name
 * get-changelog-i. The summary each command returns is stored in the session under its module, and
 * its user-to-date map goes to recordRepositoryUsers. The working directory and the end date come
 * from WorkDirPath and WorkspaceDate, so this step relies on earlier steps having stored them.
 */
package com.torrotix.anthill3.step.vcs.starteam;

import com.torrotix.anthill3.command.vcs.starteam.StarTeamCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.source.starteam.StarTeamGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.starteam.StarTeamGetChangelogCommand;

import java.util.Date;

public class StarTeamGetChangeLogStep extends GetChangeLogStep {
    private static final long serialVersionUID = 7849675620843928135L;

    public StarTeamGetChangeLogStep(StarTeamGetChangelogStepConfig stepConfigParam) {
        super(stepConfigParam);
    }

    public StarTeamSourceConfig getStarTeamSourceConfig(JobTrace jobTrace) {
    	return (StarTeamSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    /**
     * The caller supplies startDate, and endDate is read from WorkspaceDate, so the date range is
     * bounded by the workspace date.
     */
    @Override
    public void perform0(Date startDate) throws CommandException {
        Session session = getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        Date endDate = WorkspaceDate.getDate();
        
        String changelogPathStr = 
            ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        
        StarTeamModule[] moduleArray = 
            getStarTeamSourceConfig(jobTrace).getModuleArray();
        
        // With two modules the loop writes change-log-0.xml and change-log-1.xml and runs
        // get-changelog-0 and get-changelog-1, so the index ties each file to its module. An empty
        // module array runs no commands.
        for (int i = 0; i < moduleArray.length; i++) {
            StarTeamCommandBuilder commandBuilder = StarTeamCommandBuilder.getInstance();
            Path changeLogPath = new CompoundPath(changelogPath, 
                    "change-log-" + String.valueOf(i) + ".xml", false);
            
            StarTeamGetChangelogCommand command = commandBuilder.buildStarTeamGetChangelogCommand(
                    getStarTeamSourceConfig(jobTrace), 
                    moduleArray[i], 
                    startDate, 
                    endDate, 
                    changeLogPath, 
                    getJob().getJobTrace(),
                    workDirPath);
            
            String cmdName = "get-changelog-" + i;
            // The cast expects the executor to return a ChangeLogSummary for this command; any
            // other result throws ClassCastException.
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(
                    command, cmdName, getAgent());
            
            // Storing the summary under the module object lets later code fetch each module's
            // summary from the session.
            session.addKeyValue(moduleArray[i], summary);
            
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
