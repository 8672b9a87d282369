/*
 * Empties the working directory of a Vault source configuration. perform builds the path from the
 * source config's work-dir script, registers it through WorkDirPath, and runs a single cleanup
 * command named "cleanup" on the step's agent.
 */
package com.torrotix.anthill3.step.vcs.vault;

import com.torrotix.anthill3.command.vcs.vault.VaultCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.vault.VaultCleanupStepConfig;
import com.torrotix.anthill3.domain.source.vault.VaultSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.CleanupStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.vault.VaultCleanupCommand;

public class VaultCleanupStep extends CleanupStep {
    private static final long serialVersionUID = 3196405018212989405L;

    public VaultCleanupStep(VaultCleanupStepConfig stepConfig) {
    }
    
    /**
     * Casts the build profile's source config, so a profile whose source is not a Vault config
     * raises ClassCastException.
     */
    public VaultSourceConfig getVaultSourceConfig(JobTrace jobTrace) {
        return (VaultSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        WorkDirScript workDirConfig = getVaultSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Uses the one-argument setPath, whereas the populate steps also pass a flag and the
        // release-prior-locks setting.
        WorkDirPath.setPath(workDirPath);
        VaultCommandBuilder commandBuilder = VaultCommandBuilder.getInstance();

        VaultCleanupCommand command = commandBuilder.buildVaultCleanupCommand(workDirPath);
        getExecutor().execute(command, "cleanup", getAgent());
    }
}
