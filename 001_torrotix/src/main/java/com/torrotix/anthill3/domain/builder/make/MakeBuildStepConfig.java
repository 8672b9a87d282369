/*
 * Holds a MakeBuilder in the BuilderStepConfig base and reads it back through
 * getObjectWithStepConfig. buildStep produces a MakeBuildStep that carries this builder plus the
 * common step attributes. duplicate returns a config with its own duplicated builder.
 */
package com.torrotix.anthill3.domain.builder.make;

import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.make.MakeBuildStep;

public class MakeBuildStepConfig
    extends BuilderStepConfig {

    private static final long serialVersionUID = 8190932430950227954L;

    public MakeBuildStepConfig() {
        super(new MakeBuilder());
    }
    
    public MakeBuildStepConfig(MakeBuilder builder) {
        super(builder);
    }
    
    protected MakeBuildStepConfig(boolean isNew) {
        super(isNew);
    }

    public MakeBuilder getBuilder() {
        // Both public constructors pass a MakeBuilder to the base, so this cast succeeds for
        // configs built through them.
        return (MakeBuilder) getObjectWithStepConfig();
    }

    @Override
    public String getName() {
        // The step config takes its name from the builder, so renaming the builder renames the
        // step.
        return ((MakeBuilder) getObjectWithStepConfig()).getName();
    }

    //**************************************************************************
    // Step config methods
    //**************************************************************************
    
    @Override
    public Step buildStep() {
        MakeBuildStep result = new MakeBuildStep();
        
        result.setBuilder(getBuilder());
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public MakeBuildStepConfig duplicate() {
        // A null builder stays null; otherwise the copy gets an independent builder.
        MakeBuilder builder = getBuilder() == null ? null : getBuilder().duplicate();
        MakeBuildStepConfig result = new MakeBuildStepConfig(builder);
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
