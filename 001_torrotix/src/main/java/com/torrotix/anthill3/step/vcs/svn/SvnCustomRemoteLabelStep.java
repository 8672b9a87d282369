/*
 * Creates a Subversion remote label from the values in its step config, resolving each configured
 * string through ParameterResolver before use. Only the label is mandatory; the replace-label,
 * replace-revision, replace-date, source URL and tags URL settings stay null when unset and are
 * passed to SvnCommandBuilder as null. The repository of the build profile's SvnSourceConfig
 * sanitizes the label, and the built SvnRemoteLabelCommand runs on the agent as "remote-label".
 */
package com.torrotix.anthill3.step.vcs.svn;

import com.torrotix.anthill3.command.vcs.svndriver.SvnCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.svn.SvnCustomRemoteLabelStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.subversion.SvnRemoteLabelCommand;

import java.util.Date;

public class SvnCustomRemoteLabelStep extends AbstractVcsStep {
    private static final long serialVersionUID = 7849675620843928135L;
    
    /**
     * Holds the settings that perform reads; set once by the constructor.
     */
    private SvnCustomRemoteLabelStepConfig stepConfig = null;
    
    public SvnCustomRemoteLabelStep(SvnCustomRemoteLabelStepConfig stepConfig_) {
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
        String label = null;
        String replaceLabel = null;
        String replaceRevision = null;
        Date date = null;
        
        String labelStr = stepConfig.getLabelString();
        // A missing label aborts the step before any value is resolved or any command is built.
        if (labelStr == null) {
            throw new CommandException("No label configured in step config!");
        }
        
        label = ParameterResolver.resolve(labelStr);
        
        String replaceLabelStr = stepConfig.getReplaceLabelScript();
        if (replaceLabelStr != null) {
            replaceLabel = ParameterResolver.resolve(replaceLabelStr);
        }

        String replaceRevisionStr = stepConfig.getReplaceRevisionScript();
        if (replaceRevisionStr != null) {
            replaceRevision = ParameterResolver.resolve(replaceRevisionStr);
        }
        
        String dateStr = stepConfig.getReplaceDateScript();
        // The replace-date script is evaluated rather than parameter-resolved, and its result must
        // be a Date or the cast fails.
        if (dateStr != null) {
            // Evaluate the date script
            date = (Date) ScriptEvaluator.evaluate(dateStr);
        }
        
        String sourceUrl = stepConfig.getSourceUrl();
        if (sourceUrl != null) {
            sourceUrl = ParameterResolver.resolve(sourceUrl);
        }
        
        String tagsUrl = stepConfig.getTagsUrl();
        if (tagsUrl != null) {
            tagsUrl = ParameterResolver.resolve(tagsUrl);
        }
        
        // The resolved label goes through the repository's sanitizeLabel, so only the sanitized
        // text reaches the command; the message, by contrast, is passed unresolved.
        String sanitizedLabel = getSvnSourceConfig(jobTrace).getRepository().sanitizeLabel(label);

        SvnCommandBuilder commandBuilder = SvnCommandBuilder.getInstance();
        SvnRemoteLabelCommand command = commandBuilder.buildSvnCustomRemoteLabelCmd(
                getSvnSourceConfig(jobTrace), 
                sanitizedLabel, 
                stepConfig.getMessage(), 
                replaceLabel,
                replaceRevision, 
                date, 
                sourceUrl,
                tagsUrl,
                getJob().getJobTrace());
        getExecutor().execute(command, "remote-label", getAgent());
    }
}
