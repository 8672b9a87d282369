/*
 * Applies a TFS label to every module of the source config. The label text is the configured label
 * after parameter resolution, or the workspace version when none is configured. The text is
 * recorded with setLabel and then sanitized by the repository before one label command per module
 * runs, with the current work dir path and a message.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.tfs.TfsLabelStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;

public class TfsLabelStep extends LabelStep {
    
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the optional label text and message; when either is null, the default below is
     * used.
     */
    private TfsLabelStepConfig stepConfig;
    
    public TfsLabelStep(TfsLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    public TfsSourceConfig getTfsSourceConfig(JobTrace jobTrace) {
        return (TfsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    @Override
    public void perform() throws CommandException {
        StepExecutor executor = getExecutor();
        
        JobTrace jobTrace = executor.getJobTrace();

        Path workDirPath = WorkDirPath.getPath();
        
        String label = stepConfig.getLabelString();
        // A null label falls back to the workspace version. Only a configured label goes through
        // ParameterResolver, so the version is used unresolved.
        if (label == null) {
            label = WorkspaceVersion.get();
        }
        else {
            label = ParameterResolver.resolve(label);
        }
        // The label is recorded before sanitizing, so the recorded value can differ from the one
        // applied to the modules.
        setLabel(label);
        
        String message = stepConfig.getMessage();
        // A configured message is resolved; a null message becomes "labeled by Anthill".
        if (message != null) {
            message = ParameterResolver.resolve(message);
        }
        else {
            message = "labeled by Anthill";
        }
        
        TfsSourceConfig sourceConfig =  getTfsSourceConfig(jobTrace);
        // Sanitizing is left to the repository, and only the sanitized text reaches the label
        // commands.
        label = sourceConfig.getRepository().sanitizeLabel(label);

        // Run the label command for each module
        TfsCommandBuilder builder = TfsCommandBuilder.getInstance();
        Agent agent = getAgent();

        TfsModule[] moduleArray = sourceConfig.getModuleArray();

        // Every module gets the same label and message, under the command names "label-0",
        // "label-1" and so on. An empty module array applies no label, although setLabel has
        // already run.
        for (int i = 0; i < moduleArray.length; i++) {
            TfsModule module = moduleArray[i];
            String commandName = "label-" + i;
            executor.execute(
                    builder.buildLabelCommand(sourceConfig, module, label, workDirPath, message),
                    commandName, agent);
        }
    }
}
