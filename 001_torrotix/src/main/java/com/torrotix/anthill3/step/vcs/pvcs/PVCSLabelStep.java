/*
 * Applies one label to every PVCS module of the build profile. The label text comes from the step
 * config, resolved through ParameterResolver, or from WorkspaceVersion when the config has none;
 * it is stored with setLabel and then passed through the repository's sanitizeLabel. One label
 * command per module is built from the sanitized label plus that module's own label.
 */
package com.torrotix.anthill3.step.vcs.pvcs;

import com.torrotix.anthill3.command.vcs.pvcs.PVCSCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.source.pvcs.PVCSLabelStepConfig;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.pvcs.PVCSLabelVersionCommand;

public class PVCSLabelStep extends LabelStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    /**
     * Its label string may be null, which selects the workspace version as the label.
     */
    private PVCSLabelStepConfig config = null;
    
    /**
     * Constructor
     */
    public PVCSLabelStep(PVCSLabelStepConfig config) {
        this.config = config;
    }
    
    public PVCSSourceConfig getPVCSSourceConfig(JobTrace jobTrace) {
        return (PVCSSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    /**
     * @throws CommandException
     */
    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        
        PVCSModule[] moduleArray = getPVCSSourceConfig(jobTrace).getModuleArray();
        
        String labelStr = config.getLabelString();
        // A null config label takes WorkspaceVersion.get() as it is, without resolving; a non-null
        // one is always resolved before it is stored.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr);
        }
        else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }
        
        // setLabel keeps the unsanitized text; only the commands below receive the sanitized form.
        String sanitizedLabel = getPVCSSourceConfig(jobTrace).getRepository().sanitizeLabel(getLabel());
        
        // Commands are named by index, label-0, label-1 and so on, and each also gets the module's
        // own label from getLabel.
        for (int i = 0; i < moduleArray.length; i++) {
            PVCSCommandBuilder commandBuilder = PVCSCommandBuilder.getInstance();
            PVCSLabelVersionCommand command = commandBuilder.buildPVCSLabelCommand(
                    getPVCSSourceConfig(jobTrace), moduleArray[i], sanitizedLabel, 
                    moduleArray[i].getLabel(), getJob().getJobTrace(), workDirPath);
            
            getExecutor().execute(command, "label-" + i, getAgent());
        }
    }
}
