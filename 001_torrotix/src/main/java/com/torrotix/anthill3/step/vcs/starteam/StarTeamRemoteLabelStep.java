/*
 * Applies a configured label to each module of the job's source config, and unlike the other steps
 * it uses no working directory. The label is required and is resolved through ParameterResolver.
 * An optional replace label is resolved the same way, and an optional date comes from evaluating a
 * script. Each module gets one command named remote-label-i, which carries the sanitized label,
 * the replace label, the date and the config's message, and runs on the step's agent.
 */
package com.torrotix.anthill3.step.vcs.starteam;

import com.torrotix.anthill3.command.vcs.starteam.StarTeamCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.source.starteam.StarTeamRemoteLabelStepConfig;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.starteam.StarTeamRemoteLabelCommand;

import java.util.Date;

public class StarTeamRemoteLabelStep extends AbstractVcsStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    private StarTeamRemoteLabelStepConfig stepConfig = null;
    
    public StarTeamRemoteLabelStep(StarTeamRemoteLabelStepConfig stepConfigParam) {
        this.stepConfig = stepConfigParam;
    }

    public StarTeamSourceConfig getStarTeamSourceConfig(JobTrace jobTrace) {
        return (StarTeamSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
@Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        // When their config entries are absent, replaceLabel and date stay null and reach every
        // command as null.
        String label = null;
        String replaceLabel = null;
        Date date = null;
        
        StarTeamModule[] moduleArray = getStarTeamSourceConfig(jobTrace).getModuleArray();
        
        //get the label
        String labelStr = stepConfig.getLabelString();
        
        // A missing label fails the step with CommandException before any command runs; there is
        // no fallback to the workspace version.
        if (labelStr == null) {
            throw new CommandException("No label configured in step config!");
        }
        
        label = ParameterResolver.resolve(labelStr);

        String replaceLabelStr = stepConfig.getReplaceLabelScript();
        
        if (replaceLabelStr != null) {
            replaceLabel = ParameterResolver.resolve(replaceLabelStr);
        }

        String dateStr = stepConfig.getReplaceDateScript();
        
        if (dateStr != null) {
            // Unlike in the populate step, the date script is evaluated without a language
            // argument. A result that is not a Date makes the cast throw ClassCastException.
            date = (Date) ScriptEvaluator.evaluate(dateStr);
        }
        
        // Only the main label is sanitized; replaceLabel is passed on exactly as resolved.
        String sanitizedLabel = getStarTeamSourceConfig(jobTrace).getRepository().sanitizeLabel(label);
        
        for (int i = 0; i < moduleArray.length; i++) {
            StarTeamCommandBuilder commandBuilder = StarTeamCommandBuilder.getInstance();
            
            StarTeamRemoteLabelCommand command = commandBuilder.buildStarTeamRemoteLabelCommand(
                    getStarTeamSourceConfig(jobTrace), 
                    moduleArray[i], 
                    sanitizedLabel,
                    replaceLabel,
                    date,
                    stepConfig.getMessage(), 
                    getJob().getJobTrace());
            
            getExecutor().execute(command, "remote-label-" + i, getAgent());
        }
    }
}
