package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.StepBuilder;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.logic.Criteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *  Executes the Steps of a specified JobConfig.
 */
public abstract class JobConfigJobDelegate extends JobDelegate  {
    private static final Logger log = Logger.getLogger(JobDelegate.class);
        
    /**
     * Runs this job's steps, skipping those an earlier run already finished. The commit runs in
     * finally, so it happens even when a lookup or step throws. executeStep replaces the unit of
     * work before each step, so this commits whichever one is current at the end.
     */
    public void perform() throws Throwable {
        try {
            List<StepConfig> stepConfigList = getStepConfigs();
            if (log.isDebugEnabled()) {
                log.debug("perform() stepConfigList: " + stepConfigList.size());
            }
            StepTrace[] stepTraceArray = getExistingStepTraces();
            
            List<StepConfig> stepsToExecute = filterStepConfigs(stepConfigList, stepTraceArray);
            
            executeSteps(stepsToExecute);
        }
        finally {
            UnitOfWork.getCurrent().commit();
        }
    }
    
    /**
     * Returns a new list holding the steps from the restart point to the end. Trace i is matched
     * to config i by position. With null or no traces, every step is returned.
     */
    protected List<StepConfig> filterStepConfigs(List<StepConfig> stepConfigList,
                                                 StepTrace[] stepTraceArray)
                                                 throws CommandException {
        boolean debugEnabled = log.isDebugEnabled();
        // check if there are existing StepTraces.  this would indicate we are running a restarted job
        int startIndex = 0;
        if (stepTraceArray != null && stepTraceArray.length > 0) {
            // we need to start at the "next step" to run, which may not be at index stepTraces.length (0-based index)
            // for example, steps that have run and were allowed to fail are skipped
            // the following algorithm should find the first step that is not "DONE and SUCCESS".  Steps DONE and not "SUCCESS" can
            // be considered "DONE" if the step config ignores its failures.
            StepTrace lastStepTrace = null;
            // The first trace that is not done, or done without success for a step that does not
            // ignore its failures, sets the start to its seq, so that step runs again. Example:
            // traces [success, failed-but-ignored, running] start at the third trace's seq.
            for (int i = 0; i < stepTraceArray.length; i++) {
                StepConfig stepConfig = stepConfigList.get(i);
                if (!stepTraceArray[i].getStatus().isDone()) {
                    lastStepTrace = stepTraceArray[i];
                    startIndex = lastStepTrace.getSeq();
                    break;
                }
                else if (!stepTraceArray[i].getStatus().isSuccess()) {
                    if (stepConfig.isIgnoreMyFailures()) {
                        continue; // NO-OP
                    }
                    else {
                        lastStepTrace = stepTraceArray[i];
                        startIndex = lastStepTrace.getSeq();
                        break;
                    }
                }
            }
            // Every trace finished acceptably, so resume after the last one. A last seq of 2 gives
            // start index 3. If that equals the list size, no steps remain.
            if (lastStepTrace == null) {
                lastStepTrace = stepTraceArray[stepTraceArray.length-1];
                startIndex = lastStepTrace.getSeq() + 1;
            }

            if (debugEnabled) {
                log.debug("restarted job will start at step (1 is first): " + (startIndex+1));
            }

            // if the job is paused the working directory will exist already and the filter step needs to know it
            Path path = WorkDirPath.getPath();
            if (path != null) {
                if (debugEnabled) {
                    log.debug("setting previous working directory in session: " + path);
                }
                WorkDirPath.setPath(path);
            }
            
        }
        
        // The subList view is copied, so the caller gets a list independent of stepConfigList.
        List<StepConfig> stepsToExecute = new ArrayList<StepConfig>(stepConfigList.size() - startIndex);
        stepsToExecute.addAll(stepConfigList.subList(startIndex, stepConfigList.size()));
        return stepsToExecute;
    }
    
    /**
     * Builds and runs each step in list order. A pre-condition script may skip a step. An absent
     * or blank script means the step always runs.
     */
    protected void executeSteps(List<StepConfig> stepConfigList)  throws Throwable {
        boolean debugEnabled = log.isDebugEnabled();
        Step step = null;
        
        int stepTraceSeq = 0;
        for (StepConfig stepConfig : stepConfigList) {
            if (log.isDebugEnabled()) {
                log.debug("perform() stepConfig: " + stepConfig.getName() + ", " + stepConfig.getClass().getName());
            }
            // The step is built and given the agent even if its pre-condition later skips it.
            // getAgent may look the agent up by endpoint here.
            step = StepBuilder.create(stepConfig);
            step.setAgent(getAgent());
           
            boolean executeStep = true;

            //execute the step pre condition script if defined
            StepPreConditionScript script = stepConfig.getPreConditionScript();
            String scriptBody = (script == null) ? null : script.getBody();
            String language = (script == null) ? null : script.getLanguage();

            if (scriptBody != null && scriptBody.trim().length() != 0) {
                if (log.isDebugEnabled()) {
                    log.debug("asserting step pre-condition script: " + scriptBody);
                }
                Object scriptResult = ScriptEvaluator.evaluate(scriptBody, language, StepPreConditionScript.SCRIPT_PACKAGE_IMPORTS);

                // A null result only warns and the step still runs. A non-Criteria result throws
                // and ends the loop, so later steps do not run. A failing Criteria skips only this
                // step.
                if (scriptResult == null) {
                    log.warn("Step Pre-Condition Script Returned No Object");
                }
                else if (!Criteria.class.isInstance(scriptResult)) {
                    throw new StepPreConditionException("Step Pre-Condition Script Returned Unexpected response: " + scriptResult);
                }
                else {
                    Criteria criteria = (Criteria) scriptResult;
                    if (!checkPreconditionCriteria(criteria)) {
                        executeStep = false;
                        if (debugEnabled) {
                            log.info("Step Pre-Condition result is to not execute the step: " + criteria.getResultMessage());
                        }
                    }
                }
            }
            else {
                log.info("no step pre-condition script to assert");
            }

            if (executeStep) {
                executeStep(step, stepConfig.getName());
            }
            stepTraceSeq++;   
        }
    }

    /**
     * Traces left by an earlier run of this job, with index i matching step config i. Null or
     * empty means a fresh run.
     */
    protected abstract StepTrace[] getExistingStepTraces();

    
    /**
     * Get a list of stepConfig objects in order to execute.
     * 
     * @return The List of StepConfig objects
     * @throws Exception
     */
    protected abstract List<StepConfig> getStepConfigs() throws Exception;

    /**
     * This method should allow any criteria checking implementation supplied.
     *
     * @param criteria The criteria assigned from a script
     *
     * @return True if this step succeeds the precondition test
     *
     * @throws Exception
     */
    protected abstract boolean checkPreconditionCriteria(Criteria criteria) 
    throws Exception;
}
