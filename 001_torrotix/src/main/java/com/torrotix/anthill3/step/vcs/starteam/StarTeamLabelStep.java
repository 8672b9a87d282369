/*
 * Applies one label to every module of the job's source config at the workspace date. The label
 * text comes from the step config after ParameterResolver resolves it, or from the workspace
 * version when none is configured. That text is stored with setLabel and then passed through the
 * repository's sanitizeLabel. One command per module runs as label-i, with the config's message
 * and the working directory stored earlier in WorkDirPath.
 */
package com.torrotix.anthill3.step.vcs.starteam;

import com.torrotix.anthill3.command.vcs.starteam.StarTeamCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.source.starteam.StarTeamLabelStepConfig;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.starteam.StarTeamLabelVersionCommand;

import java.util.Date;

public class StarTeamLabelStep extends LabelStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    /**
     * Holds the label text and message for the commands; the constructor sets it once.
     */
    private StarTeamLabelStepConfig config = null;

    public StarTeamLabelStep(StarTeamLabelStepConfig configParam) {
        this.config = configParam;
    }

    public StarTeamSourceConfig getStarTeamSourceConfig(JobTrace jobTrace) {
        return (StarTeamSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        Path workDirPath = WorkDirPath.getPath();
        StarTeamModule[] moduleArray = getStarTeamSourceConfig(jobTrace).getModuleArray();
        
        //get the label
        String labelStr = config.getLabelString();
        
        // Only a null label falls back to WorkspaceVersion.get(), which is used as is, without
        // parameter resolution. Any other value, even an empty one, goes through
        // ParameterResolver.
        if (labelStr == null) {
            labelStr = WorkspaceVersion.get();
            this.setLabel(labelStr);
        }
        else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            this.setLabel(resolvedLabelStr);
        }
        
        // Sanitizing happens after setLabel, so only the commands below receive the sanitized
        // text.
        String sanitizedLabel = getStarTeamSourceConfig(jobTrace).getRepository().sanitizeLabel(this.getLabel());

        // The date is read once before the loop, so every module is labeled at the same date.
        Date workspaceDate = WorkspaceDate.getDate();
        
        for (int i = 0; i < moduleArray.length; i++) {
            StarTeamCommandBuilder commandBuilder = StarTeamCommandBuilder.getInstance();
            
            StarTeamLabelVersionCommand command = commandBuilder.buildStarTeamLabelCommand(
                    getStarTeamSourceConfig(jobTrace), 
                    moduleArray[i], 
                    sanitizedLabel,
                    workspaceDate,
                    this.config.getMessage(), 
                    getJob().getJobTrace(),
                    workDirPath);
            
            getExecutor().execute(command, "label-" + i, getAgent());
        }
    }
}
