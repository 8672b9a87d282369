/*
 * Applies one label to every module of a Vault source configuration. perform sets the step's label
 * from the configured label string with parameters resolved, or from the workspace version when
 * none is set. It resolves the message or falls back to a fixed text, then has the repository
 * sanitize the label. One label command per module then runs through the executor, named "label-"
 * plus the module index.
 */
package com.torrotix.anthill3.step.vcs.vault;

import com.torrotix.anthill3.command.vcs.vault.VaultCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.source.vault.VaultLabelStepConfig;
import com.torrotix.anthill3.domain.source.vault.VaultSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.vault.VaultLabelCommand;

public class VaultLabelStep extends LabelStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    private VaultLabelStepConfig stepConfig = null;
    
    public VaultLabelStep(VaultLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    public VaultSourceConfig getVaultSourceConfig(JobTrace jobTrace) {
        return (VaultSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        VaultModule[] moduleArray = getVaultSourceConfig(jobTrace).getModuleArray();

        String labelStr = stepConfig.getLabelString();
        // Unlike a configured label, the workspace version is stored without parameter resolution.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr);
        }
        else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }

        String message = stepConfig.getMessage();
        if (message != null) {
            message = ParameterResolver.resolve(message);
        }
        else {
            // Same default message text as the TFS remote label step.
            message = "labeled by Anthill";
        }
        
        // Sanitizing starts from getLabel after the setLabel call above, while setLabel itself was
        // given the unsanitized text.
        String sanitizedLabel = 
            getVaultSourceConfig(jobTrace).getRepository().sanitizeLabel(getLabel());

        // The sanitized label and message are shared by all modules; an empty module array runs no
        // label command.
        for (int i = 0; i < moduleArray.length; i++) {
            VaultCommandBuilder commandBuilder = VaultCommandBuilder.getInstance();
            VaultLabelCommand command = 
                commandBuilder.buildVaultLabelVersionCmd(getVaultSourceConfig(jobTrace), 
                                                         moduleArray[i], 
                                                         sanitizedLabel,
                                                         message);
            getExecutor().execute(command, "label-" + i, getAgent());
        }
    }
}
