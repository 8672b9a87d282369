/*
 * Holds a VSBuilder as the object attached to a build step configuration and turns it into a
 * runnable VSBuildStep. getBuilder casts the stored object back to VSBuilder. buildStep and
 * duplicate both handle the builder first and then copy the shared step-config attributes.
 * duplicate gives the copy its own duplicated VSBuilder instance.
 */
package com.torrotix.anthill3.domain.builder.vs;

import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.vs.VSBuildStep;

public class VSBuildStepConfig extends BuilderStepConfig {

    public VSBuildStepConfig() {
        super(new VSBuilder());
    }
    
    public VSBuildStepConfig(VSBuilder builder) {
        super(builder);
    }
    
    protected VSBuildStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public VSBuilder getBuilder() {
        return (VSBuilder) getObjectWithStepConfig();
    }
    
    public Step buildStep() {
        VSBuildStep result = new VSBuildStep();
        result.setBuilder(getBuilder());
        this.copyCommonStepAttributes(result);
        
        return result;
    }
    
    public String getName() {
        return (((VSBuilder) super.getObjectWithStepConfig()).getName());
    }
    
    public VSBuildStepConfig duplicate() {
        // A config with no builder duplicates to one that also has none, instead of failing on the
        // duplicate() call.
        VSBuilder builder = getBuilder() == null ? null : getBuilder().duplicate();
        VSBuildStepConfig result = new VSBuildStepConfig(builder);
        duplicateCommonAttributes(result);
        
        return result;
    }
}
