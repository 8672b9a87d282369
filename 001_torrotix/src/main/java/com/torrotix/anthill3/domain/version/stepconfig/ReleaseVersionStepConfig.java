package com.torrotix.anthill3.domain.version.stepconfig;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.version.ReleaseVersionStep;

/**
 * Step configuration with no settings of its own. Everything it carries comes from the StepConfig
 * base.
 */
public class ReleaseVersionStepConfig extends StepConfig {
    
    private static final long serialVersionUID = 933582127095119214L;
    
    /**
     * Default constructor.
     */
    public ReleaseVersionStepConfig() {
        super(null);
    }

    /**
     * Constructor.
     * @param isNewDomainObject
     */
    protected ReleaseVersionStepConfig(boolean isNewDomainObject) {
        super(isNewDomainObject);
    }

    /**
     * Create a step and initialize it with information from this configuration. 
     * 
     * @return The step.
     */
    public Step buildStep() {
        ReleaseVersionStep step = new ReleaseVersionStep(this);

        // Copies the base attributes onto the step after it is built, so the step holds both this
        // config and those values.
        super.copyCommonStepAttributes(step);

        return step;
    }

    /**
     * Get the display name of this step configuration.
     * 
     * @return The name of this step configuration.
     */
    public String getName() {
        String name = super.getName();
        
        if (name == null) {
            // Fallback display name, used only when no name has been set.
            name = "Release Version Step";
        }
        
        return name;
    }
    
    @Override
    public StepConfig duplicate() {
        // Only the common attributes are copied, because this class has no fields of its own.
        ReleaseVersionStepConfig copy = new ReleaseVersionStepConfig();
        
        this.duplicateCommonAttributes(copy);
        
        return copy;
     } 
}
