/*
 * Applies one label to every AccuRev module of the source config, at the published workspace date.
 * The label is the configured label string with its parameters resolved or, when none is
 * configured, the workspace version. It is stored through setLabel, which also publishes it as a
 * property. The repository then sanitizes it before the command builder creates one label command
 * per module, run on the agent in the published working directory.
 */
package com.torrotix.anthill3.step.vcs.accurev.newworkspace;

import com.torrotix.anthill3.command.vcs.accurev.newworkspace.AccurevCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevLabelStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevLabelVersionCommand;

import java.util.Date;

public class AccurevLabelStep extends LabelStep {
    
    private AccurevLabelStepConfig stepConfig;

    public AccurevLabelStep(AccurevLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public AccurevSourceConfig getAccurevSourceConfig(JobTrace jobTrace) {
        return (AccurevSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        
        AccurevSourceConfig sourceConfig = getAccurevSourceConfig(jobTrace);
        
        String labelStr = stepConfig.getLabelString();

        // With no configured label, the workspace version is used as it is, without parameter
        // resolution.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr);
        } else {
            // A configured label may contain parameters, which are resolved at run time so each
            // build can get its own label.
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }

        // Only the commands get the sanitized form, while getLabel and the published property keep
        // the unsanitized label.
        String sanitizedLabel = sourceConfig.getRepository().sanitizeLabel(getLabel());

        // Labelling at the workspace date marks the module versions that the workspace was built
        // from.
        Date date = WorkspaceDate.getDate();
        
        AccurevModule[] moduleArray = sourceConfig.getModuleArray();
        for (int i = 0; i < moduleArray.length; i++) {
            AccurevCommandBuilder commandBuilder = 
                AccurevCommandBuilder.getInstance();
            AccurevLabelVersionCommand command = 
                commandBuilder.buildAccurevLabelVersionCmd(
                        sourceConfig,
                        moduleArray[i],
                        date, 
                        sanitizedLabel,
                        workDirPath);
            // Command names follow the module index, for example label-0 for the first module.
            getExecutor().execute(command, "label-" + i, getAgent());
        }
    }
}
