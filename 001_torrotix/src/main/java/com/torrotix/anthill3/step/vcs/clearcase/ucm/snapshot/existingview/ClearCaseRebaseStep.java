/*
 * Rebases a ClearCase UCM snapshot view through the job's executor and stores in the job session
 * whether the rebase was needed. When the source config builds from a child stream, it may also
 * fetch baseline information and save each entry as a build life property. The baseline string
 * comes from the step config and goes through ParameterResolver when present. Baseline info is
 * fetched only when a current build life exists and property "anthill3.baseline.info.0" is null or
 * blank, so values already recorded are not overwritten. Any failure other than a CommandException
 * is wrapped in one.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCRebaseStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetBaselineInfoCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseRebaseCommand;

public class ClearCaseRebaseStep
    extends AbstractVcsStep {
    
    private static final long serialVersionUID = 3196405018212989405L;
    
    /**
     * Supplies the rebase baseline string; assigned once in the constructor.
     */
    private CCRebaseStepConfig stepConfig = null;
    
    //**************************************************************************
    // Init
    //**************************************************************************
    /**
     * Constructor
     * 
     */
    public ClearCaseRebaseStep(CCRebaseStepConfig stepConfig) {
        super();
        this.stepConfig = stepConfig;
    }
    
    
    /**
     * Casts the build profile's source config without checking its type; inside perform a
     * ClassCastException from a non-ClearCase config ends up wrapped as a CommandException.
     */
    public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (ClearCaseSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Execute this command
     * 
     * @throws CommandException on errors during execution
     */
    @Override
    public void perform()
    throws CommandException {
        try {
            final JobTrace jobTrace = getExecutor().getJobTrace();
    
            // Build the command
            ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
            String rebaseBaseline = stepConfig.getRebaseBaselineStr();
            
            // Only a non-null baseline is resolved; null is handed to the builder unchanged.
            if (rebaseBaseline != null) {
                rebaseBaseline = ParameterResolver.resolve(rebaseBaseline);
            }
            
            ClearCaseRebaseCommand command = commandBuilder.buildClearCaseRebaseCommand(
                    this.getClearCaseSourceConfig(jobTrace), rebaseBaseline);
    
            // Run the command
            String cmdName = "rebase";
            // The executor's result is cast to Boolean and stored under "rebase-needed"; the cast
            // lets a null result through.
            Boolean wasRebaseNeeded = (Boolean) getExecutor().execute(command, cmdName, getAgent()); 
            getExecutor().getSession().addKeyValue("rebase-needed", wasRebaseNeeded);
            
            // get the baseline info from ClearCase if the source config
            // was build from child stream
            if (getClearCaseSourceConfig(jobTrace).getBuildingFromChildStream()) {
                // Index 0 works as a marker: if it already holds non-blank text, baseline info was
                // recorded earlier and the fetch below is skipped.
                String sinceBaselineInfo0 = PropertyLookup.getValue(
                        "anthill3.baseline.info.0");
    
                // make sure to get the value for the first time
                if (BuildLifeLookup.getCurrent() != null
                        && (sinceBaselineInfo0 == null || sinceBaselineInfo0.trim().length() == 0)) {
                    
                    // Get baseline information from ClearCase and set that with the
                    // anthill build life as properties
                    ClearCaseGetBaselineInfoCommand baselineInfoCommand = 
                        commandBuilder.buildClearCaseGetBaselineInfoCommand(
                                this.getClearCaseSourceConfig(jobTrace));
        
                    cmdName = "get-baseline-info";
                    // The unit of work is committed right after this command runs, before any
                    // property is written, and again after the properties are set.
                    String[] baselineInfoArray = (String[]) getExecutor().execute(baselineInfoCommand, cmdName, getAgent());
               
                    // commit the executor unit of work
                    UnitOfWork.getCurrent().commit();
                    
                    // A null result leaves the properties untouched; otherwise element i becomes
                    // property "anthill3.baseline.info." + i, so a three-element array yields .0,
                    // .1 and .2.
                    if (baselineInfoArray != null) {
                        // Assumes the job trace is a BuildLifeJobTrace; any other type raises a
                        // ClassCastException, which is wrapped below.
                        BuildLife buildLife =
                            ((BuildLifeJobTrace) (getExecutor().getJobTrace())).getBuildLife();
                        
                        for (int i = 0; i < baselineInfoArray.length; i++) {
                            buildLife.setPropertyValue(
                                    "anthill3.baseline.info." + i, baselineInfoArray[i], false);
                        }
                        
                        // commit the executor unit of work
                        UnitOfWork.getCurrent().commit();
                    }
                }
            } 
        }
        catch (CommandException e) {
            // Rethrown as is so a CommandException is not wrapped a second time.
            throw e;
        }
        catch (Throwable t) {
            // Wraps every other Throwable, runtime errors and failed casts included, keeping it as
            // the cause.
            throw new CommandException(t.getMessage(), t); 
        }
    }
}
