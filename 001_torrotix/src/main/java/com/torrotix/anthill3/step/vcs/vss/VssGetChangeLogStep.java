/*
 * For each configured VSS module, runs a get-changelog command covering startDate up to the date
 * held by WorkspaceDate. Each module's log goes to its own numbered XML file under the agent's
 * change-log directory. The ChangeLogSummary that comes back is stored in the session under its
 * module, and its user-to-date map is passed to the inherited recordRepositoryUsers. The working
 * directory is not built here; it is read from WorkDirPath, so a step that calls
 * WorkDirPath.setPath must have run earlier in the job.
 */
package com.torrotix.anthill3.step.vcs.vss;

import com.torrotix.anthill3.command.vcs.vss.VssCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.source.vss.VssGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.vss.VssGetChangelogCommand;

import java.util.Date;

/**
 * Step for acquiring the changelog of each VSS module
 */
public class VssGetChangeLogStep extends GetChangeLogStep {

    private static final long serialVersionUID = 7849675620843928135L;
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public VssGetChangeLogStep(VssGetChangelogStepConfig sc) {
        super(sc);
    }
    
    //**********************************************************************************************
    // ACCESSORS / MUTATORS
    //**********************************************************************************************
    public VssSourceConfig getVssSourceConfig(JobTrace trace) {
        return (VssSourceConfig) trace.getBuildProfile().getSourceConfig();
    }
    
    //**********************************************************************************************
    // BUSINESS METHODS
    //**********************************************************************************************
    /**
     * Perform for this Step
     * 
     * @param startDate the start date for the changelog acquisition
     * 
     * @throws CommandException
     */
    public void perform0(Date startDate) throws CommandException {
        VssCommandBuilder commandBuilder = VssCommandBuilder.getInstance();
        JobTrace trace = getExecutor().getJobTrace();
        // The end of every module's window is the same date, taken once before the loop.
        Date endDate = WorkspaceDate.getDate();

        Path changelogDirPath = PathBuilder.buildPath(ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(trace));
        Session session = getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        // The array must be non-null, since the loop reads its length directly; an empty array
        // runs no commands and records nothing.
        VssModule[] vssModuleArray = getVssSourceConfig(trace).getModuleArray();
        
        // Do get-changelog for each module
        for (int i = 0; i < vssModuleArray.length; i++) {
            // The file name is derived from the module index: the module at index 0 writes
            // change-log-0.xml, and the one at index 2 writes change-log-2.xml, so modules never
            // share a file.
            Path changelogModulePath = new CompoundPath(changelogDirPath, "change-log-" + String.valueOf(i) + ".xml", false);
            VssGetChangelogCommand command = commandBuilder.buildVssGetChangelogCmd(
                getVssSourceConfig(trace), 
                vssModuleArray[i], 
                startDate, 
                endDate, 
                changelogModulePath, 
                getJob().getJobTrace(), 
                workDirPath);
            
            String cmdName = "get-changelog-" + i;
            // The command name follows the same index, e.g. get-changelog-1. The executor's result
            // must be a ChangeLogSummary, or the cast throws.
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
            
            // The session is keyed by the module object itself, so each module's summary can be
            // read back by its module.
            session.addKeyValue(vssModuleArray[i], summary);
            
            // Called once per module, each time with that module's own user-to-date map.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
    
}
