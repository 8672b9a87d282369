/*
 * Step configuration for the file-retrieval stage of a preflight build. buildStep produces a
 * PreflightBuildFileRetrievalStep, and the config carries the PreflightBuildParams for that stage.
 * The name falls back to a fixed default whenever the inherited name is null.
 */
package com.torrotix.anthill3.domain.preflight;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.preflight.PreflightBuildFileRetrievalStep;

public class PreflightBuildFileRetrievalStepConfig extends StepConfig {
    private static final long serialVersionUID = 5500886139282918682L;

    public static final String DEFAULT_STEP_NAME = "Preflight Build - File Retrieval";
    
    private PreflightBuildParams preflightBuildParams;
    
    public PreflightBuildFileRetrievalStepConfig() {
        // Passes null to the superclass constructor; the protected constructor below forwards an
        // isNew flag instead.
        super(null);
    }
    
    protected PreflightBuildFileRetrievalStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        return new PreflightBuildFileRetrievalStep();
    }

    @Override
    public String getName() {
        // Example: with no inherited name this returns "Preflight Build - File Retrieval"; any
        // non-null inherited name takes precedence.
        return super.getName() != null ? super.getName() : DEFAULT_STEP_NAME;
    }
    
    @Override
    public StepConfig duplicate() {
        // Returns a new instance from the public constructor; the preflight params held by this
        // config are not copied into it.
        return new PreflightBuildFileRetrievalStepConfig();
    }
    
    /**
     * @return the preflightBuildParams
     */
    public PreflightBuildParams getPreflightBuildParams() {
        return preflightBuildParams;
    }

    /**
     * @param preflightBuildParams the preflightBuildParams to set
     */
    public void setPreflightBuildParams(PreflightBuildParams preflightBuildParams) {
        this.preflightBuildParams = preflightBuildParams;
    }
}
