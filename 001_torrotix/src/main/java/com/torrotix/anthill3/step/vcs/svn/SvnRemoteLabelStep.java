/*
 * Labels each module of the build profile's Subversion source in the repository. It resolves the
 * configured label and the optional replace-label, replace-revision and date scripts, and has the
 * repository sanitize the label. It then builds and runs one remote-label command per module
 * through the executor on the step's agent. The step config comes in through the constructor and
 * is read on each perform call.
 */
package com.torrotix.anthill3.step.vcs.svn;

import com.torrotix.anthill3.command.vcs.svndriver.SvnCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.svn.SvnRemoteLabelStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.subversion.SvnRemoteLabelCommand;

import java.util.Date;

public class SvnRemoteLabelStep extends AbstractVcsStep {
    private static final long serialVersionUID = 7849675620843928135L;

    /**
     * Set by the constructor; perform reads the label string, the three optional scripts and the
     * message from it.
     */
    private SvnRemoteLabelStepConfig stepConfig = null;

    public SvnRemoteLabelStep(SvnRemoteLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    /**
     * The cast throws ClassCastException when the job's build profile holds a source config that
     * is not a Subversion one.
     */
    public SvnSourceConfig getSvnSourceConfig(JobTrace jobTrace) {
        return (SvnSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        String label = null;
        String replaceLabel = null;
        String replaceRevision = null;
        Date date = null;

        String labelStr = stepConfig.getLabelString();
        // A missing label fails the step before any script is evaluated or any command runs.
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
        if (dateStr != null) {
            // The date script must evaluate to a Date or null, or this cast throws
            // ClassCastException. Scripts that are not configured leave replaceLabel,
            // replaceRevision or date null, and those nulls go to the command builder as they are.
            date = (Date) ScriptEvaluator.evaluate(dateStr);
        }
        
        String sanitizedLabel = getSvnSourceConfig(jobTrace).getRepository().sanitizeLabel(label);

        SvnModule[] moduleArray =
            getSvnSourceConfig(jobTrace).getModuleArray();

        // Every module gets the same sanitized label, message and replace values; an empty module
        // array runs no command.
        for (int i = 0; i < moduleArray.length; i++) {
            SvnCommandBuilder commandBuilder = SvnCommandBuilder.getInstance();
            SvnRemoteLabelCommand command = 
                commandBuilder.buildSvnRemoteLabelCmd(
                                    getSvnSourceConfig(jobTrace),
                                    moduleArray[i],
                                    sanitizedLabel,
                                    stepConfig.getMessage(),
                                    replaceLabel,
                                    replaceRevision,
                                    date,
                                    getJob().getJobTrace());
        
            // The index keeps command names distinct, so two modules run as "remote-label-0" and
            // "remote-label-1".
            getExecutor().execute(command, "remote-label-" + i, getAgent());
        }
    }
}
