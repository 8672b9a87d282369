/*
 * Applies one label to every module of the build profile's Subversion source config. The label
 * comes from the step config after parameter resolution, or from WorkspaceVersion when none is
 * configured, and is stored through setLabel. The value read back by getLabel is sanitized by the
 * repository and used for one label command per module, run on the agent as "label-0", "label-1"
 * and so on.
 */
package com.torrotix.anthill3.step.vcs.svn;

import com.torrotix.anthill3.command.vcs.svndriver.SvnCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.svn.SvnLabelStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.subversion.SvnLabelVersionCommand;

public class SvnLabelStep extends LabelStep {
    private static final long serialVersionUID = 7849675620843928135L;

    private SvnLabelStepConfig stepConfig = null;

    /**
     * CONSTRUCTOR
     */
    public SvnLabelStep(SvnLabelStepConfig stepConfig_) {
        stepConfig = stepConfig_;
    }

    public SvnSourceConfig getSvnSourceConfig(
            JobTrace jobTrace_) {

        return (SvnSourceConfig) jobTrace_.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform()
        throws CommandException {

        // Check the source config
        JobTrace jobTrace = getExecutor().getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        // Get the module list
        SvnModule[] moduleArray = getSvnSourceConfig(jobTrace).getModuleArray();


        String labelStr = stepConfig.getLabelString();
        // A null label string falls back to the workspace version, which is used unresolved; a
        // configured label is resolved first.
        if(labelStr == null) {
            // Get the label from the workspace version
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr);
        }
        else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }

        String message = stepConfig.getMessage();

        // Without a configured message, the fixed text "labeled by Anthill" is used.
        if (message != null) {
            message = ParameterResolver.resolve(message);
        } else {
            message = "labeled by Anthill";
        }

        // The label is sanitized once, so all modules get the same label text.
        String sanitizedLabel = getSvnSourceConfig(jobTrace)
                .getRepository().sanitizeLabel(getLabel());

        // Always label for each module in the list
        for (int i = 0; i < moduleArray.length; i++) {
            SvnCommandBuilder commandBuilder = SvnCommandBuilder.getInstance();
            SvnLabelVersionCommand command =
                    commandBuilder.buildSvnLabelVersionCmd(
                                getSvnSourceConfig(jobTrace), moduleArray[i],
                                sanitizedLabel, getJob()
                                .getJobTrace(), workDirPath, message);
            // With an empty module list no command runs, though the label is still set.
            getExecutor().execute(command, "label-" + i, getAgent());
        }
    }
}
