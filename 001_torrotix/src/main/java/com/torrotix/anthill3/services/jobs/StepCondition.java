package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;

/**
 * This interface defines the shouldExecuteStep() method.
 * This is implemented by classes that serve as the value of the step
 * condition property.
 */
public interface StepCondition {
    /**
     * Plain int codes for the built-in conditions, from NEVER (0) to ALWAYS (4). Nothing here
     * rejects a value outside that range.
     */
    final public static int NEVER_CONDITION = 0;
    final public static int ALL_STEPS_PASSED_CONDITION = 1;
    final public static int PREVIOUS_STEP_PASSED_CONDITION = 2;
    final public static int ANY_STEP_FAILED_CONDITION = 3;
    final public static int ALWAYS_CONDITION = 4;

    
    /**
     * @param jobTrace the JobTrace that this step belongs to.
     * @return true if the step should execute, false otherwise.
     */
    public boolean shouldExecuteStep(JobTrace jobTrace);
    
    /**
     * @return the description of this step condition.
     */
    public String getDescription();
}
