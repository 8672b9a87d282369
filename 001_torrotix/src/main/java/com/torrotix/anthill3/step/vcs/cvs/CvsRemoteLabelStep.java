/*
 * Applies a label to every configured CVS module on the repository side, without using a local
 * workspace. perform resolves the label, an optional replace-label and an optional replace-date
 * from the step config. When the repository is CVSNT, does not inline the password and its root
 * lacks ":ext:", it logs in first. It then sanitizes the label once and runs one remote-label
 * command per module through the executor, named by module index, e.g. remote-label-0,
 * remote-label-1.
 */
package com.torrotix.anthill3.step.vcs.cvs;

import com.torrotix.anthill3.command.vcs.cvsdriver.CvsCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.source.cvs.CvsRemoteLabelStepConfig;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.cvsdriver.CvsLoginCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsRemoteLabelCommand;

import java.util.Date;

/**
 * CVS Remote Label step
 */
public class CvsRemoteLabelStep extends AbstractVcsStep {
    
    /** SVUID */
    private static final long serialVersionUID = 7849675620843928135L;

    /**
     * Supplies the label string, replace scripts, head and branch flags and command options read
     * by perform; it is set only in the constructor.
     */
    private CvsRemoteLabelStepConfig stepConfig = null;
    
    /**
     * Constructor
     */
    public CvsRemoteLabelStep(CvsRemoteLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    /**
     * Unchecked cast: a build profile whose source config is not a CVS one throws
     * ClassCastException here.
     */
    public CvsSourceConfig getCvsSourceConfig(JobTrace jobTrace) {
        return (CvsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    @Override
    public void perform()
            throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        String label = null;
        String replaceLabel = null;
        Date date = null;
        
        CvsModule[] moduleArray = 
            getCvsSourceConfig(jobTrace).getModuleArray();
        String labelStr = stepConfig.getLabelString();
        // A missing label stops the step before any command runs, while missing replace-label or
        // date scripts just leave those values null.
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
            // The script result is cast to Date, so a script returning another type fails here
            // before login or labelling.
            date = (Date) ScriptEvaluator.evaluate(dateStr);
        }
        
        CvsCommandBuilder commandBuilder = CvsCommandBuilder.getInstance();
        
        CvsSourceConfig sourceConfig = getCvsSourceConfig(jobTrace);
        
        CvsRepository repo = sourceConfig.getRepository();
        // Login runs once, before the module loop; with an inlined password or an ":ext:" root no
        // separate login command is issued.
        if ((repo.getIsCVSNT()) && (!repo.getIsInliningPassword())) {
            if (repo.getCvsRoot().indexOf(":ext:") < 0) {
                CvsLoginCommand loginCommand = commandBuilder
                    .buildCVSLoginCommand(sourceConfig, jobTrace);
                    
                getExecutor().execute(loginCommand, "login", getAgent());
            }
        }

        // The label is sanitized once, so every module gets the same value; replaceLabel is passed
        // on unsanitized.
        final String sanitizedLabel = getCvsSourceConfig(jobTrace).
                    getRepository().sanitizeLabel(label);
        
        // With an empty module array no label command runs, though the login above may already
        // have run.
        for (int i = 0; i < moduleArray.length; i++) {
            final CvsRemoteLabelCommand command = commandBuilder.
                buildCVSRemoteLabelCommand(
                                sourceConfig,
                                moduleArray[i],
                                sanitizedLabel,
                                replaceLabel,
                                date,
                                stepConfig.isUseHeadIfNoMatch(),
                                stepConfig.isCreateBranch(),
                                getJob().getJobTrace(),
                                stepConfig.getCommandOptions());
                                
            getExecutor().execute(
                    command, "remote-label-" + i, getAgent());
            
        }
    }
}
