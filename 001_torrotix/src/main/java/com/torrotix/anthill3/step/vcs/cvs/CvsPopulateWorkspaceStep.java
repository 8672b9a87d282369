/*
 * Checks out every CVS module of the build profile into a working directory built from the source
 * config's work dir script. The order is fixed: the directory is published through WorkDirPath,
 * and the workspace date script is evaluated if configured. Then an optional cleanup runs,
 * followed by the CVSNT login when needed. Last comes one checkout per module, named
 * "populate-workspace " plus the module name. Later CVS steps read the directory set here through
 * WorkDirPath.getPath.
 */
package com.torrotix.anthill3.step.vcs.cvs;

import com.torrotix.anthill3.command.vcs.cvsdriver.CvsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.source.cvs.CvsPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.cvsdriver.CvsCheckoutCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsLoginCommand;

import java.util.Date;

import org.apache.log4j.Logger;

public class CvsPopulateWorkspaceStep extends PopulateWorkspaceStep {

    private static Logger log = Logger.getLogger(CvsPopulateWorkspaceStep.class.getName());
    
    private static final long serialVersionUID = 3196405018212989405L;
    /** This is the configuration for the step. */
    private CvsPopulateWorkspaceStepConfig stepConfig = null;

    public CvsPopulateWorkspaceStep(CvsPopulateWorkspaceStepConfig stepConfig) {
        super();
        this.stepConfig = stepConfig;
    }
    
    /**
     * Gets the Cvs Source Configuration.
     * 
     * @param jobTrace
     * 
     * @return CvsSourceConfig
     */
    public CvsSourceConfig getCvsSourceConfig(JobTrace jobTrace) {
        return (CvsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }    

    /*
     * Execute this command
     * @throws CommandException on errors during execution
     */
    @Override
    public void perform() 
    throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        WorkDirScript workDirConfig = this.getCvsSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Passes the config's releasing-prior-locks flag along with the path.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
        
        // get the workspace date
        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        
        Date workspaceDate = null;

        // Both the script and its language must be non-null; otherwise workspaceDate stays null
        // and the checkout gets null.
        if ((dateStr != null) && (dateScriptLanguage != null)) {
            // The script result is cast to Date; a result of any other type throws
            // ClassCastException.
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }

        // Build the commands
        CvsCommandBuilder commandBuilder = CvsCommandBuilder.getInstance();
        CvsSourceConfig sourceConfig = getCvsSourceConfig(jobTrace);
        CvsRepository cvsRepo = sourceConfig.getRepository();
        
        // Run cleanup command before checking out
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = commandBuilder.buildCVSCleanupCommand(workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }
        
        // Same login rule as the other CVS steps: CVSNT, password not inlined, and no ":ext:" in
        // the CVSROOT.
        if (cvsRepo.getIsCVSNT() 
                && !cvsRepo.getIsInliningPassword() 
                && cvsRepo.getCvsRoot().indexOf(":ext:") < 0) {

            CvsLoginCommand loginCommand = 
                commandBuilder.buildCVSLoginCommand(sourceConfig, jobTrace);
            getExecutor().execute(loginCommand, "login", getAgent());
        }
        CvsModule[] moduleArray = getCvsSourceConfig(jobTrace).getModuleArray();
        // Commands are named after the module rather than the index, so two entries with the same
        // module name share a command name.
        for (int i = 0; i < moduleArray.length; i++) {
            CvsCheckoutCommand command = commandBuilder.buildCVSCheckoutCommand(
                    sourceConfig, 
                    moduleArray[i], 
                    workspaceDate, 
                    jobTrace, 
                    workDirPath,
                    stepConfig.getCommandOptions());
            // Run the command
            String stepName = "populate-workspace " + moduleArray[i].getModule();
            getExecutor().execute(command, stepName, getAgent());
        }
    }
}
