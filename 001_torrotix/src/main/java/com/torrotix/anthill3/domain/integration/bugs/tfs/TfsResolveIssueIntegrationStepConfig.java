/*
 * Configures a TFS resolve-issue step around one TfsResolveIssueIntegration. The constructors
 * supply the integration, buildStep turns it into a runnable TfsResolveIssueStep, and duplicate
 * produces a new config. Both buildStep and duplicate cast getIntegration() back to
 * TfsResolveIssueIntegration, so the integration held must be of that type.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.tfs.TfsResolveIssueStep;

/**
 * The data class for the TFS Resolve Integration Step Configuration.
 */
public class TfsResolveIssueIntegrationStepConfig extends ResolveIssueIntegrationStepConfig {
    /**
     * Constructor.
     */
    public TfsResolveIssueIntegrationStepConfig() {
        super(new TfsResolveIssueIntegration());
    }
    
    
    /**
     * @param publisher
     */
    public TfsResolveIssueIntegrationStepConfig(TfsResolveIssueIntegration publisher) {
        super(publisher);
    }
    
    
    /**
     * @param isNew
     */
    protected TfsResolveIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // The step receives this config's own integration object rather than a duplicate of it.
        TfsResolveIssueStep step = new TfsResolveIssueStep((TfsResolveIssueIntegration) getIntegration());
        this.copyCommonStepAttributes(step);
        return step;
    }


    /*
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // The new config gets the integration's duplicate() result instead of this config's
        // integration. duplicateCommonAttributes then copies this config's common attributes onto
        // it.
        TfsResolveIssueIntegrationStepConfig result = new TfsResolveIssueIntegrationStepConfig(
            (TfsResolveIssueIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }
}
