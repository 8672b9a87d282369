package com.torrotix.anthill3.services.workflow;

import java.io.Serializable;

/**
 * Contains configuration information for job restarts.
 * 
 */
public class JobRestartConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean selectNewAgent;
    private int restartStepIndex;


    /**
     * Create a config for running the job with a different agent
     */
    public static JobRestartConfig createSelectNewAgentConfig() {
        // Only selectNewAgent is set; restartStepIndex keeps its default of 0.
        return new JobRestartConfig(true);
    }


    /**
     * Create a config for running the job starting at a different step.
     * 
     * @param restartStepIndex
     */
    public static JobRestartConfig createStepRestartConfig(int restartStepIndex) {
        // selectNewAgent stays false. The index is stored as given, with no range check.
        return new JobRestartConfig(restartStepIndex);
    }


    /**
     * The two constructors are exclusive, so no config both selects a new agent and sets a step
     * index.
     */
    private JobRestartConfig(boolean selectNewAgent) {
        this.selectNewAgent = selectNewAgent;
    }


    private JobRestartConfig(int restartStepIndex) {
        this.restartStepIndex = restartStepIndex;
    }


    /**
     * @return the selectNewAgent
     */
    public boolean isSelectingNewAgent() {
        return selectNewAgent;
    }


    /**
     * @return the restartStepIndex
     */
    public int getRestartStepIndex() {
        return restartStepIndex;
    }

}
