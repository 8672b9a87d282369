package com.torrotix.anthill3.domain.builder.nant;

import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.nant.NantBuildStep;

/**
 * Configuration for a Nant build step
 */
public class NantBuildStepConfig
    extends BuilderStepConfig {

    /**
     * Version ID for serialization
     */
    private static final long serialVersionUID = 1238702825911146418L;

    /**
     * Empty Constructor
     * The Constructor sets the Builder
     */
    public NantBuildStepConfig() {
        // The builder is created here so a config made with no arguments always has one attached.
        super(new NantBuilder());
    }
    
    /**
     * Constructor
     */
    public NantBuildStepConfig(NantBuilder nantBuilder) {
        super(nantBuilder);
    }
    
    protected NantBuildStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Gets the nant builder object associated with this task
     * 
     * @return the NantBuilder object
     */
    public NantBuilder getBuilder() {
        // The cast assumes the object held by the base class is a NantBuilder; any other type
        // throws ClassCastException.
        return (NantBuilder) super.getObjectWithStepConfig();
    }
    
    /**
     * Convert this build step configuration into a functional build step
     * that can executed by an agent.
     * 
     * @return A NantBuildStep that contains all of the attributes 
     *         from this configuration.
     */
    @Override
    public Step buildStep() {
        NantBuildStep step = new NantBuildStep();
        // The step gets this same builder instance, not a copy, so later edits to this config's
        // builder also reach the step.
        step.setBuilder(this.getBuilder());
        super.copyCommonStepAttributes(step);

        return step;
    }
    
    /**
     * Gets the name of the step
     * 
     * @return the name of the step (as a string)
     */
    @Override
    public String getName() {
        // A config with no builder throws NullPointerException here, although duplicate accepts a
        // null builder.
        return ((NantBuilder) super.getObjectWithStepConfig()).getName();
    }
    
    /**
     * Overrides the base duplicate method to create a separate builder objects.
     */
    @Override
    public NantBuildStepConfig duplicate() {
        // The builder is copied so that editing the duplicate leaves this config's builder
        // unchanged; a null builder stays null.
        NantBuilder builderCopy =  getBuilder() == null ? null : getBuilder().duplicate();
        NantBuildStepConfig c = new NantBuildStepConfig(builderCopy);
        super.duplicateCommonAttributes(c);
        return c;
    }
}
