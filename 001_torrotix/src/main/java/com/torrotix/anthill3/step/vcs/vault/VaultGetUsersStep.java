/*
 * Gathers the users who changed each Vault module between the step's start date and the workspace
 * date. perform runs one get-users command per module, named "get-users-" plus the module index,
 * and casts each result to ChangeLogSummary. It then hands the result's user-to-date map to
 * recordRepositoryUsers. Unlike the change log step, no change log file path is passed and nothing
 * is stored in the session.
 */
package com.torrotix.anthill3.step.vcs.vault;

import com.torrotix.anthill3.command.vcs.vault.VaultCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.source.vault.VaultGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.vault.VaultSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.vault.VaultGetUsersCommand;

import java.util.Date;

public class VaultGetUsersStep extends GetUsersStep {
    private static final long serialVersionUID = 7849675620843928135L;

    public VaultGetUsersStep(VaultGetUsersStepConfig stepConfig) {
    }
    
    public VaultSourceConfig getVaultSourceConfig(JobTrace jobTrace) {
        return (VaultSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        // getStartDate comes from GetUsersStep; both dates are read once and shared by all
        // modules.
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();

        VaultModule[] moduleArray = getVaultSourceConfig(jobTrace).getModuleArray();
        for (int i = 0; i < moduleArray.length; i++) {
            VaultCommandBuilder commandBuilder = VaultCommandBuilder.getInstance();

            VaultGetUsersCommand command = 
                commandBuilder.buildVaultGetUsersCmd(getVaultSourceConfig(jobTrace), 
                                                         moduleArray[i], 
                                                         startDate,
                                                         endDate);

            String cmdName = "get-users-" + i;
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());

            // Called once per module, with that module's own map; an empty module array records
            // nothing.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
