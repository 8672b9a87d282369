/*
 * Collects TFS change logs for each module of the source config over the window from the supplied
 * start date to the workspace date. Each module's log is written to its own XML file in the
 * agent's change-log directory. The returned summary is stored in the job session keyed by the
 * module, and its users are recorded through the base class.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.tfs.TfsGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.tfs.TfsGetChangelogCommand;

import java.util.Date;

public class TfsGetChangeLogStep extends GetChangeLogStep {
    
    private static final long serialVersionUID = 1L;


    /**
     * The cast requires the build profile's source config to be a TfsSourceConfig, otherwise
     * ClassCastException.
     */
    private static TfsSourceConfig getSourceConfig(JobTrace jobTrace) {
        return (TfsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    

    public TfsGetChangeLogStep(TfsGetChangelogStepConfig stepConfig) {
        // Unlike the other TFS steps, this one passes its config to the base class.
        super(stepConfig);
    }

    @Override
    public void perform0(Date startDate)
    throws CommandException {
        
        TfsCommandBuilder commandBuilder = TfsCommandBuilder.getInstance();
        StepExecutor executor = getExecutor();
        
        Session session = executor.getSession();
        
        JobTrace jobTrace = executor.getJobTrace();
        
        Date endDate = WorkspaceDate.getDate();
        
        ChangeLogPathHelper helper = ChangeLogPathHelper.getInstance();
        
        // The change-log directory is derived from the job trace and is a path on the agent.
        String changeLogDirStr = helper.getAgentChangeLogDirPath(jobTrace);
        Path changeLogDir = PathBuilder.buildPath(changeLogDirStr);


        TfsSourceConfig sourceConfig = getSourceConfig(jobTrace);
        Agent agent = getAgent();

        // With an empty module array the loop runs zero times, so no command runs and nothing is
        // recorded.
        TfsModule[] moduleArray = sourceConfig.getModuleArray();

        for (int i = 0; i < moduleArray.length; i++) {
            TfsModule module = moduleArray[i];
            
            // The index keeps file names distinct. Example: modules 0 and 1 write
            // "change-log-0.xml" and "change-log-1.xml" in the same directory.
            String changeLogName = "change-log-" + i +".xml";
            Path changeLogPath = new CompoundPath(changeLogDir, changeLogName, false);
            
            TfsGetChangelogCommand command 
                = commandBuilder.buildGetChangelogCommand(
                    sourceConfig, module, startDate, endDate, changeLogPath);
            
            String commandName = "get-changelog-" + i;
            ChangeLogSummary summary = 
                (ChangeLogSummary)executor.execute(command, commandName, agent);
            // The key is the module object itself, so later readers of the session look up each
            // summary by its module.
            session.addKeyValue(moduleArray[i], summary);
            
            // Adds this module's users and their dates to what the base class has already
            // recorded, one module at a time.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
