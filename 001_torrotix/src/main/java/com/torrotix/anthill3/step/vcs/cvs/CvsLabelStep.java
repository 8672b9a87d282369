/*
 * Applies one label to every CVS module of the build profile. The label is the configured label
 * string resolved through ParameterResolver, or the workspace version when none is configured. It
 * is stored through setLabel, then passed through the repository's sanitizeLabel, and that
 * sanitized form is what the commands receive. The working directory comes from WorkDirPath, and
 * the same CVSNT login check as the other CVS steps runs before the per-module commands "label-0",
 * "label-1" and so on.
 */
package com.torrotix.anthill3.step.vcs.cvs;

import com.torrotix.anthill3.command.vcs.cvsdriver.CvsCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.source.cvs.CvsLabelStepConfig;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.cvsdriver.CvsLabelCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsLoginCommand;

public class CvsLabelStep 
    extends LabelStep {
    
    private static final long serialVersionUID = 7849675620843928135L;
    /**
     * Supplies the optional label string and the command options.
     */
    private CvsLabelStepConfig config = null;

    //**************************************************************************
    // Init
    //**************************************************************************
    /**
     * Constructor
     * 
     */
    public CvsLabelStep(CvsLabelStepConfig config) {
        super();
        this.config = config;
    }
    
    /**
     * @param jobTrace
     * 
     * @return CvsSourceConfig 
     */
    public CvsSourceConfig getCvsSourceConfig(JobTrace jobTrace) {
        return (CvsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    
    //**************************************************************************
    // Implementing Command
    //**************************************************************************    
    /**
     * Execute this command
     * 
     * @throws CommandException on errors during execution
     */
    @Override
    public void perform() 
    throws CommandException {
        final JobTrace jobTrace = getExecutor().getJobTrace();
        final Path workDirPath = WorkDirPath.getPath();

        CvsModule[] moduleArray = getCvsSourceConfig(jobTrace).getModuleArray();

        // if the label string is not specified, then get one from workspace version. 
        String labelStr = config.getLabelString();
        
        // Only null falls back to the workspace version; an empty string is resolved, not
        // replaced.
        if (labelStr == null) {        
            labelStr = WorkspaceVersion.get();
            this.setLabel(labelStr);
        }
        else {
            // resolve the variables 
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            this.setLabel(resolvedLabelStr);
        }
        
        // getLabel keeps the unsanitized label, while the commands below use this sanitized form.
        labelStr = getCvsSourceConfig(jobTrace).getRepository().sanitizeLabel(this.getLabel());
        
        // Build the commands
        CvsCommandBuilder commandBuilder = CvsCommandBuilder.getInstance();
        CvsSourceConfig sourceConfig = getCvsSourceConfig(jobTrace);

        CvsRepository cvsRepo = sourceConfig.getRepository();
        
        // Login runs only for CVSNT repositories with no inlined password and no ":ext:" anywhere
        // in the CVSROOT.
        if (cvsRepo.getIsCVSNT() 
                && !cvsRepo.getIsInliningPassword() 
                && cvsRepo.getCvsRoot().indexOf(":ext:") < 0) {

            CvsLoginCommand loginCommand = 
                commandBuilder.buildCVSLoginCommand(sourceConfig, jobTrace);
            getExecutor().execute(loginCommand, "login", getAgent());
        }

        // One label command per module, all with the same sanitized label.
        for (int i =0; i < moduleArray.length; i++) {
            CvsLabelCommand command = 
                commandBuilder.buildCVSLabelCommand(
                    sourceConfig,
                    moduleArray[i],
                    labelStr,
                    getJob().getJobTrace(),
                    workDirPath,
                    config.getCommandOptions());

            // Run the command
            getExecutor().execute(command, "label-" + i, getAgent());
        }
    }
}
