/*
 * Rebases the UCM stream on the step's agent and stores the command's Boolean result in the job
 * session under "rebase-needed". The baseline string from the step config has its parameters
 * resolved when it is present. For builds from a child stream, the step then does the same
 * one-time capture of baseline info into "anthill3.baseline.info.N" build-life properties as the
 * get-change-log step. That capture is skipped once property 0 holds a non-blank value. Any
 * failure other than a CommandException is wrapped in one.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.dynamic.CCUCMDynamicCommandBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicRebaseStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseGetBaselineInfoCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseRebaseCommand;

public class CCUcmDynamicRebaseStep extends AbstractVcsStep {

    private static final long serialVersionUID = 3196405018212989405L;

    /**
     * Holds the constructor's config; only its rebase baseline string is read.
     */
    private CCUcmDynamicRebaseStepConfig stepConfig = null;
    
    public CCUcmDynamicRebaseStep(CCUcmDynamicRebaseStepConfig stepConfig) {
        super();
        this.stepConfig = stepConfig;
    }

    public CCUcmDynamicSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCUcmDynamicSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
    throws CommandException {

        try {
            JobTrace jobTrace = getExecutor().getJobTrace();
            
            CCUCMDynamicCommandBuilder commandBuilder = CCUCMDynamicCommandBuilder.getInstance();
            
            String rebaseBaseline = stepConfig.getRebaseBaselineStr();
            // A null baseline string is passed to the command builder as null, without resolution.
            if (rebaseBaseline != null) {
                rebaseBaseline = ParameterResolver.resolve(rebaseBaseline);
            }
    
            ClearCaseRebaseCommand command =
                commandBuilder.buildClearCaseRebaseCommand(getClearCaseSourceConfig(jobTrace), rebaseBaseline);
    
            // The executor's result is cast to Boolean, so a null result stores null under
            // "rebase-needed".
            Boolean wasRebaseNeeded = (Boolean)getExecutor().execute(command, "rebase", getAgent());
            getExecutor().getSession().addKeyValue("rebase-needed", wasRebaseNeeded);
            
            // The baseline-info capture runs after the rebase, and only for builds from a child
            // stream.
            if (getClearCaseSourceConfig(jobTrace).getBuildingFromChildStream()) {
                String sinceBaselineInfo0 =
                    PropertyLookup.getValue("anthill3.baseline.info.0");
                // Requires a current build life and a missing or blank property 0; for example, a
                // rerun where "anthill3.baseline.info.0" is already set does nothing here.
                if (BuildLifeLookup.getCurrent() != null && 
                    (sinceBaselineInfo0 == null || sinceBaselineInfo0.trim().length() == 0)) {
                    ClearCaseGetBaselineInfoCommand baselineInfoCommand =
                        commandBuilder.buildClearCaseGetBaselineInfoCommand(getClearCaseSourceConfig(jobTrace));
        
                    String cmdName = "get-baseline-info";
                    
                    String[] baselineInfoArray =
                        (String[])getExecutor().execute(baselineInfoCommand, cmdName, getAgent());
        
                    // The first commit follows the agent command; the second persists the
                    // build-life properties.
                    UnitOfWork.getCurrent().commit();
        
                    if (baselineInfoArray != null) {
                        BuildLife buildLife =
                            ((BuildLifeJobTrace)getExecutor().getJobTrace()).getBuildLife();
        
                        // Element i of the result is stored as "anthill3.baseline.info.i"; a null
                        // result stores nothing.
                        for (int i = 0; i < baselineInfoArray.length; i++) {
                            buildLife.setPropertyValue("anthill3.baseline.info." + i,
                                                       baselineInfoArray[i], false);
                        }
        
                        UnitOfWork.getCurrent().commit();
                    }
                }
            }
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }


}
