/*
 * Applies a label in the repository to every module of a TFS source configuration. perform chooses
 * the label text, falling back to the workspace version, and the message, falling back to a fixed
 * text. It records both on the step through setLabel and setMessage, then evaluates an optional
 * target date script. The repository sanitizes the label, and then one remote label command runs
 * per module, named "label-" plus the module index. The optional target changeset, target label
 * and date pass unchanged to the command builder.
 */
package com.torrotix.anthill3.step.vcs.tfs;

import com.torrotix.anthill3.command.vcs.tfs.TfsCommandBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.tfs.TfsRemoteLabelStepConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;

import java.util.Date;

public class TfsRemoteLabelStep extends LabelStep {

    private static final long serialVersionUID = 1L;
    
    private TfsRemoteLabelStepConfig stepConfig;
    
    public TfsRemoteLabelStep(TfsRemoteLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    public TfsSourceConfig getTfsSourceConfig(JobTrace jobTrace) {
        return (TfsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        StepExecutor executor = getExecutor();
        JobTrace jobTrace = executor.getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        String label = stepConfig.getLabelString();
        String message = stepConfig.getMessage();

        // A configured label has its parameters resolved; without one, the label is the workspace
        // version as returned, with no resolution.
        if (label == null) {
            label = WorkspaceVersion.get();
        }
        else {
            label = ParameterResolver.resolve(label);
        }

        if (message != null) {
            message = ParameterResolver.resolve(message);
        }
        else {
            message = "labeled by Anthill";
        }

        // setLabel receives the label before sanitizing; only the commands below get the sanitized
        // form.
        setLabel(label);
        setMessage(message);
        String targetChangeset = stepConfig.getTargetChangeset();
        String targetLabel = stepConfig.getTargetLabel();
        String targetDateScript = stepConfig.getTargetDateScript();
        Date targetDate = null;

        // Without a date script targetDate stays null; otherwise the script result is cast to
        // Date.
        if (targetDateScript != null) {
            targetDate = (Date) ScriptEvaluator.evaluate(targetDateScript);
        }

        TfsSourceConfig sourceConfig = getTfsSourceConfig(jobTrace);
        label = sourceConfig.getRepository().sanitizeLabel(label);
        TfsCommandBuilder builder = TfsCommandBuilder.getInstance();
        Agent agent = getAgent();
        TfsModule[] moduleArray = sourceConfig.getModuleArray();
        // With an empty module array no command runs, though the label and message have already
        // been recorded on the step.
        for (int i = 0; i < moduleArray.length; i++) {
            TfsModule module = moduleArray[i];
            String commandName = "label-" + i;
            executor.execute(
                builder.buildRemoteLabelCommand(
                    sourceConfig, module, label, workDirPath, message, targetLabel, targetChangeset, targetDate
                ),
                commandName,
                agent
            );
        }
    }
}
