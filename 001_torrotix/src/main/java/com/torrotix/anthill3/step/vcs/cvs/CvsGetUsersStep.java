/*
 * Finds the users who committed to each CVS module of the build profile between the inherited
 * start date and the workspace date. It passes them to recordRepositoryUsers from GetUsersStep.
 * The working directory is read from WorkDirPath, so a step that sets that path must run earlier.
 * If the start date is null, nothing runs, not even the login.
 */
package com.torrotix.anthill3.step.vcs.cvs;

import com.torrotix.anthill3.command.vcs.cvsdriver.CvsCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.source.cvs.CvsGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.cvsdriver.CvsGetUsersCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsLoginCommand;

import java.util.Date;
import java.util.Map;

public class CvsGetUsersStep 
    extends GetUsersStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    /**
     * Supplies the command options given to every per-module command.
     */
    protected CvsGetUsersStepConfig stepConfig = null;
    
    //**************************************************************************
    // Init
    //**************************************************************************
    /**
     * Constructor
     * 
     */
    public CvsGetUsersStep(CvsGetUsersStepConfig stepConfig) {
        super();
        this.stepConfig = stepConfig;
    }
    
    /**
     * @param jobTrace
     * 
     * @return CvsSourceConfig
     */
    public CvsSourceConfig getCvsSourceConfig(JobTrace jobTrace) {
        return (CvsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    
    
    //**************************************************************************
    // Implementing Command
    //**************************************************************************  
    /**
     * Execute this command.
     * 
     * @throws CommandException on errors during execution
     */
    @Override
    public void perform() 
    throws CommandException {
        final Path workDirPath = WorkDirPath.getPath();
        final JobTrace jobTrace = getExecutor().getJobTrace();

        final Date startDate = super.getStartDate();
        
        // A null start date ends the step with no commands run.
        if (startDate != null) {
            final Date endDate = WorkspaceDate.getDate();

           // Build the command
            CvsCommandBuilder commandBuilder = CvsCommandBuilder.getInstance();
            
            CvsSourceConfig sourceConfig = getCvsSourceConfig(jobTrace);

            CvsRepository cvsRepo = sourceConfig.getRepository();
            
            // Login runs once, and only when all three hold: the repository is CVSNT, the password
            // is not inlined, and ":ext:" appears nowhere in the CVSROOT.
            if (cvsRepo.getIsCVSNT() 
                    && !cvsRepo.getIsInliningPassword() 
                    && cvsRepo.getCvsRoot().indexOf(":ext:") < 0) {
                
                CvsLoginCommand loginCommand = commandBuilder.buildCVSLoginCommand(sourceConfig, jobTrace);
                getExecutor().execute(loginCommand, "login", getAgent());
            }
            CvsModule[] moduleArray = getCvsSourceConfig(jobTrace).getModuleArray();
            // Commands are named "get-users-0", "get-users-1" and so on; an empty module array
            // runs none, though the login above may still have run.
            for (int i =0; i < moduleArray.length; i++) {
                CvsGetUsersCommand command = 
                    commandBuilder.buildCVSGetUsersCommand(
                        sourceConfig,
                        moduleArray[i],
                        startDate,
                        endDate,
                        getJob().getJobTrace(),
                        workDirPath,
                        stepConfig.getCommandOptions());

                // Run the command
                String cmdName = "get-users-" + i;
                // Each module's user-to-date map is recorded separately rather than merged here.
                ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
                Map user2DateMap = summary.getUser2DateMap();
                recordRepositoryUsers(user2DateMap);
            }
        }
    }
}
