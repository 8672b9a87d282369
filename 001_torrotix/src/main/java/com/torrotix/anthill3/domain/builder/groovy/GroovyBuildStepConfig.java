/*
 * Wraps a GroovyBuilder as a build step configuration. The builder is stored in the
 * BuilderStepConfig base and read back through getObjectWithStepConfig. buildStep turns the
 * configuration into a runnable GroovyBuildStep, and duplicate returns a config that holds its own
 * copy of the builder.
 */
package com.torrotix.anthill3.domain.builder.groovy;

import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.groovy.GroovyBuildStep;

//
//  Step configuration for a Groovy script builder.
//
public class GroovyBuildStepConfig
extends BuilderStepConfig {

    private static final long serialVersionUID = 1188113864565027699L;

    public GroovyBuildStepConfig() {
        super(new GroovyBuilder());
    }
    
    public GroovyBuildStepConfig(GroovyBuilder builder) {
        super(builder);
    }
    
    protected GroovyBuildStepConfig(boolean isNew) {
        super(isNew);
    }

    public GroovyBuilder getBuilder() {
        // Both public constructors store a GroovyBuilder in the base, so this cast succeeds for
        // configs built through them.
        return (GroovyBuilder) getObjectWithStepConfig();
    }

    //**************************************************************************
    // StepConfig methods
    //**************************************************************************
    
    @Override
    public Step buildStep() {
        GroovyBuildStep result = new GroovyBuildStep();
        
        // The step receives the builder held by this config, then the attributes shared by all
        // steps are copied from the base class.
        result.setBuilder(getBuilder());
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public String getName() {
        return ((GroovyBuilder) getObjectWithStepConfig()).getName();
    }

    @Override
    public GroovyBuildStepConfig duplicate() {
        // A null builder stays null; otherwise the builder is duplicated, so the copy and the
        // original do not share builder state.
        GroovyBuilder builder = getBuilder() == null ? null : getBuilder().duplicate();
        GroovyBuildStepConfig result = new GroovyBuildStepConfig(builder);
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
