/*
 * Prepares and fills the workspace. The path built from the source config's work-dir script is
 * published through WorkDirPath, along with the step config's flag for releasing prior locks. A
 * workspace date is evaluated from a script when one is configured. If the step config asks for a
 * clean workspace, every module is cleaned first, and then every module is populated into the same
 * path with that date. The working directory the later steps read from WorkDirPath comes from
 * here.
 */
package com.torrotix.anthill3.step.vcs.vss;

import com.torrotix.anthill3.command.vcs.vss.VssCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.source.vss.VssPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.vss.VssPopulateWorkspaceCommand;

import java.util.Date;

/**
 *  Concrete implementation of the PopulateWorkspaceStep Step.
 */
public class VssPopulateWorkspaceStep extends PopulateWorkspaceStep {

    private static final long serialVersionUID = 3196405018212989405L;

    /**
     * Supplies the lock, date-script and clean-workspace settings; it is assigned only in the
     * constructor.
     */
    private VssPopulateWorkspaceStepConfig stepConfig = null;
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public VssPopulateWorkspaceStep(VssPopulateWorkspaceStepConfig sc) {
        this.stepConfig = sc;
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
     * @throws CommandException
     */
    public void perform() throws CommandException {
        JobTrace trace = getJob().getJobTrace();
        
        WorkDirScript workDirConfig = getVssSourceConfig(trace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // The third argument passes the config's prior-lock release flag; the second is fixed at
        // false.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
        
        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        Date workspaceDate = null;
        
        // The date script runs only when both the script and its language are set; if either is
        // null, workspaceDate stays null and is passed as null to every populate command.
        if (dateStr != null && dateScriptLanguage != null) {
            // The script must evaluate to a java.util.Date, or the cast throws before any cleanup
            // or populate runs.
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }
        
        VssSourceConfig config = getVssSourceConfig(trace);
        
        VssModule[] moduleArray = config.getModuleArray();
        
        VssCommandBuilder commandBuilder = VssCommandBuilder.getInstance();
        
        // Cleanup is a separate loop, so all modules are cleaned before any module is populated.
        if (stepConfig.getCleanWorkspace()) {
            for (int i = 0; i < moduleArray.length; i++) {
                VssModule module = moduleArray[i];
                
                Command cleanup = commandBuilder.buildVssCleanupCmd(config, module, workDirPath);
                // Cleanup commands are named by module project rather than by index, e.g.
                // "clean-up " followed by the project.
                getExecutor().execute(cleanup, "clean-up " + module.getProject(), getAgent());
            }
        }

        // Populate runs for every module whether or not cleanup ran.
        for (int i = 0; i < moduleArray.length; i++) {
            VssPopulateWorkspaceCommand command = commandBuilder.buildVssPopulateWorkspaceCmd(
                getVssSourceConfig(trace), 
                moduleArray[i], 
                workspaceDate, 
                getJob().getJobTrace(), 
                workDirPath);
                
            // Names follow the index: populate-workspace-0, populate-workspace-1 and so on.
            String cmdName = "populate-workspace-" + i;
            getExecutor().execute(command, cmdName, getAgent());
        }
    }
    
}
