/*
 * Chooses a label and applies it to every configured VSS module. A label string in the step config
 * is passed through ParameterResolver. With no label string, the workspace version is used as is,
 * and the step fails if that is also missing. The chosen value is stored with setLabel, read back
 * with getLabel, and sanitized by the repository. Then a label command carrying getMessage() runs
 * for each module in the shared working directory from WorkDirPath.
 */
package com.torrotix.anthill3.step.vcs.vss;

import com.torrotix.anthill3.command.vcs.vss.VssCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.source.vss.VssLabelStepConfig;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.vss.VssLabelCommand;

/**
 *  Concrete implementation of the VssLabelStep.
 */
public class VssLabelStep extends LabelStep {

    private static final long serialVersionUID = 7849675620843928135L;

    /**
     * Holds the optional label string; it is assigned only in the constructor.
     */
    private VssLabelStepConfig stepConfig = null;
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public VssLabelStep(VssLabelStepConfig sc) {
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
        JobTrace trace = getExecutor().getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        VssCommandBuilder commandBuilder = VssCommandBuilder.getInstance();
        
        String labelStr = stepConfig.getLabelString();
        // Only null selects the fallback; an empty configured string still takes the resolve
        // branch.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            
            if (labelStr == null) {
                // With neither a configured label nor a workspace version, the step fails before
                // any label command runs.
                throw new CommandException("Could not determine label, no version assigned to build!");
            }

            // The workspace version skips ParameterResolver: a version of 1.4 becomes the label
            // 1.4 unchanged.
            setLabel(labelStr);

        } else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }

        // The label is sanitized once, so every module gets the same string, while getLabel()
        // keeps the unsanitized value.
        String sanitizedLabel = getVssSourceConfig(trace)
            .getRepository().sanitizeLabel(getLabel());
        
        // Do label for each module
        VssModule[] vssModuleArray = getVssSourceConfig(trace).getModuleArray();
        // A null module array would throw here; an empty one labels nothing.
        for (int i = 0; i < vssModuleArray.length; i++) {
            VssLabelCommand command = commandBuilder.buildVssLabelVersionCmd(
                getVssSourceConfig(trace), 
                vssModuleArray[i], 
                sanitizedLabel, 
                getMessage(), 
                getJob().getJobTrace(), 
                workDirPath);
            
            // Command names follow the module index: label-0, label-1 and so on.
            getExecutor().execute(command, "label-" + i, getAgent());
        }
    }
    
}
