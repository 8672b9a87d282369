/*
 * Cleans the CVS working directory of the job's build profile. perform builds the directory path
 * from the source config's work dir script and publishes it through WorkDirPath.setPath. It then
 * runs a CVS cleanup command on that path through the executor under the name "cleanup". No login
 * command runs here, and no repository or module data reaches the command builder.
 */
package com.torrotix.anthill3.step.vcs.cvs;

import com.torrotix.anthill3.command.vcs.cvsdriver.CvsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.cvs.CvsCleanupStepConfig;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.cvsdriver.CvsCleanupCommand;

public class CvsCleanupStep 
    extends CleanupStep {
    
    private static final long serialVersionUID = 3196405018212989405L;
    
    //**************************************************************************
    // Init
    //**************************************************************************
    /**
     * Constructor
     * 
     */
    public CvsCleanupStep(CvsCleanupStepConfig stepConfig) {
        super();
    }
    
    /**
     * @param jobTrace
     * 
     * @return CvsSourceConfig
     */
    public CvsSourceConfig getCvsSourceConfig(JobTrace jobTrace) {
        // Unchecked cast; a profile whose source config is not a CvsSourceConfig throws
        // ClassCastException.
        return (CvsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
   
    
    //**************************************************************************
    // Implementing Command
    //**************************************************************************
    /**
     * Execute this command
     * @throws CommandException on errors during execution
     */
    @Override
    public void perform() 
    throws CommandException {
        final JobTrace jobTrace = getExecutor().getJobTrace();
        
        WorkDirScript workDirConfig = this.getCvsSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        
        // Set before the command runs, so code that later reads WorkDirPath.getPath, such as the
        // label and users steps, sees this directory.
        WorkDirPath.setPath(workDirPath);
        
        // Build the cleanup command
        CvsCommandBuilder commandBuilder = CvsCommandBuilder.getInstance();
        // The cleanup command is built from the path alone.
        CvsCleanupCommand command = commandBuilder.buildCVSCleanupCommand(workDirPath); 

        // Run the command  
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
