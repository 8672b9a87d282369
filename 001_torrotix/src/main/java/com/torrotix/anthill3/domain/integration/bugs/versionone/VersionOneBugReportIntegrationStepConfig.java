/*
 * Configures a VersionOne bug report publishing step around one VersionOneBugReportIntegration.
 * The constructors supply the integration, and buildStep wraps it in a
 * VersionOneBugReportPublisherStep with the config's common attributes. duplicate builds a new
 * config from the integration's duplicate() result. Both methods cast getIntegration(), so the
 * held integration must be a VersionOneBugReportIntegration.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.versionone.VersionOneBugReportPublisherStep;

public class VersionOneBugReportIntegrationStepConfig extends BugReportIntegrationStepConfig {
    
    /**
     * The constructor.
     */
    public VersionOneBugReportIntegrationStepConfig() {
        super(new VersionOneBugReportIntegration());
    }
    
    /**
     * The constructor.
     */
    public VersionOneBugReportIntegrationStepConfig(VersionOneBugReportIntegration publisher) {
        super(publisher);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // The step gets this config's own integration object rather than a copy of it.
        VersionOneBugReportPublisherStep step = new VersionOneBugReportPublisherStep((VersionOneBugReportIntegration) getIntegration());
        this.copyCommonStepAttributes(step);
        return step;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        VersionOneBugReportIntegrationStepConfig result = new VersionOneBugReportIntegrationStepConfig(
                (VersionOneBugReportIntegration) getIntegration().duplicate());

        // Common attributes are copied only after the new config exists, since
        // duplicateCommonAttributes writes onto the result it is given.
        duplicateCommonAttributes(result);
        return result;
    }
    
    /**
     * The constructor used by persistence.
     * @param isNew true if the object is new.
     */
    protected VersionOneBugReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
}
