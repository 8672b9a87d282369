/*
 * Checks out every Vault module of the source configuration into the job's working directory.
 * perform builds and registers the path from the source config's work-dir script and evaluates an
 * optional workspace date script in its configured language. It can also run a cleanup command
 * first. For each module with neither a label nor a version set, a get-version command first
 * fetches the version for the workspace date, and that version goes to the populate command.
 * Modules naming a label or version get a null version, and command names carry the module's array
 * index.
 */
package com.torrotix.anthill3.step.vcs.vault;

import com.torrotix.anthill3.command.vcs.vault.VaultCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.source.vault.VaultPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.vault.VaultSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.vault.VaultGetVersionCommand;
import com.torrotix.vcsdriver3.vault.VaultPopulateWorkspaceCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VaultPopulateWorkspaceStep extends PopulateWorkspaceStep {
    /**
     * Used only to print each looked-up version at debug level.
     */
    private static final Logger log = Logger.getLogger(VaultPopulateWorkspaceStep.class.getName());
    private static final long serialVersionUID = 3196405018212989405L;
    
    private VaultPopulateWorkspaceStepConfig stepConfig = null;

    public VaultPopulateWorkspaceStep(VaultPopulateWorkspaceStepConfig config) {
        stepConfig = config;
    }
    
    public VaultSourceConfig getVaultSourceConfig(JobTrace jobTrace) {
        return (VaultSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();

        WorkDirScript workDirConfig = getVaultSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Passes false and the release-prior-locks flag, the same arguments as the TFS populate
        // step.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();

        Date workspaceDate = null;
        // Both the script and its language must be non-null; if either is missing, workspaceDate
        // stays null and is passed as null to each get-version command.
        if (dateStr != null && dateScriptLanguage != null) {
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }
        
        VaultModule[] moduleArray = getVaultSourceConfig(jobTrace).getModuleArray();

        VaultCommandBuilder commandBuilder = VaultCommandBuilder.getInstance();

        // Cleanup runs once, before the first module, so files fetched in the loop are not removed
        // by it.
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = commandBuilder.buildVaultCleanupCommand(workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }

        for (int i = 0; i < moduleArray.length; i++) {
            // Reset for every module, so a version looked up for one module never carries into the
            // next.
            String version = null;
            VaultSourceConfig sourceConfig = getVaultSourceConfig(jobTrace);
            
            // StringUtils.isBlank counts null, empty and whitespace-only strings as blank; a
            // module at index 0 with both blank runs "get-version-0" then "populate-workspace-0",
            // while one with label "rc1" runs only its populate command with a null version.
            if (StringUtils.isBlank(moduleArray[i].getLabel()) && 
                StringUtils.isBlank(moduleArray[i].getVersion())) {
                
                VaultGetVersionCommand getVersionCommand =
                    commandBuilder.bulidVaultGetVersionCmd(sourceConfig, moduleArray[i], workspaceDate);
                // The executor's result is cast to String and becomes the version argument of this
                // module's populate command.
                version = (String) getExecutor().execute(getVersionCommand, "get-version-" + i, getAgent());
                
                log.debug("Version:" + version);
            }

            VaultPopulateWorkspaceCommand populateWorkspaceCommand =
                commandBuilder.buildVaultPopulateWorkspaceCmd(getVaultSourceConfig(jobTrace), 
                                                              moduleArray[i], 
                                                              workDirPath,
                                                              version);
            
            getExecutor().execute(populateWorkspaceCommand, "populate-workspace-" + i, getAgent());
        }
    }
}
