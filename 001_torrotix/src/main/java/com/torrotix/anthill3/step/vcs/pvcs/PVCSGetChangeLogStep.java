/*
 * Collects the change log of each PVCS module between a start date and the workspace date and
 * records the users found. perform0 gets startDate from GetChangeLogStep; the end date comes from
 * WorkspaceDate and the working directory from WorkDirPath, both read rather than set here. For
 * each module it writes an XML file into the agent's change-log directory, keeps the returned
 * ChangeLogSummary in the session under that module and passes the summary's user-to-date map to
 * recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.pvcs;

import com.torrotix.anthill3.command.vcs.pvcs.PVCSCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.source.pvcs.PVCSGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.pvcs.PVCSGetChangelogCommand;

import java.util.Date;

public class PVCSGetChangeLogStep extends GetChangeLogStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    public PVCSGetChangeLogStep(PVCSGetChangelogStepConfig stepConfig) {
    	super(stepConfig);
    }
    
    public PVCSSourceConfig getPVCSSourceConfig(JobTrace jobTrace) {
        return (PVCSSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * @throws CommandException
     */
    @Override
    public void perform0(Date startDate) throws CommandException {
        
        Session session = getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        Date endDate = WorkspaceDate.getDate();
        // The directory is derived from the job trace, so every file of one run lands in the same
        // place.
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        
        PVCSModule[] moduleArray = getPVCSSourceConfig(jobTrace).getModuleArray();
        for (int i = 0; i < moduleArray.length; i++) {
            PVCSCommandBuilder commandBuilder = PVCSCommandBuilder.getInstance();
            // Names use the module's array index, so module 0 writes change-log-0.xml and module 2
            // writes change-log-2.xml, keeping files of one run apart.
            Path changeLogPath = new CompoundPath(changelogPath, "change-log-" 
                    + String.valueOf(i) + ".xml", false);
            PVCSGetChangelogCommand command = commandBuilder.buildPVCSGetChangelogCommand(
                    getPVCSSourceConfig(jobTrace), moduleArray[i], startDate, endDate, 
                    changeLogPath, getJob().getJobTrace(), workDirPath);
            // Commands are numbered the same way, get-changelog-0, get-changelog-1 and so on.
            String cmdName = "get-changelog-" + i;
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
            // The PVCSModule object itself is the session key, so a reader looks the summary up by
            // module, not by index.
            session.addKeyValue(moduleArray[i], summary);
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
