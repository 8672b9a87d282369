/*
 * Wraps a ShellScriptBuilder as a step configuration. The base class holds the builder, and it is
 * read back through getObjectWithStepConfig with a cast. buildStep turns the builder into a
 * runnable ShellScriptBuildStep. duplicate deep-copies the builder before copying the shared step
 * attributes onto the new config.
 */
package com.torrotix.anthill3.domain.builder.shellscript;

import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.shellscript.ShellScriptBuildStep;

public class ShellScriptBuildStepConfig extends BuilderStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public ShellScriptBuildStepConfig() {
        super(new ShellScriptBuilder());
    }
    
    public ShellScriptBuildStepConfig(ShellScriptBuilder builder) {
        super(builder);
    }
    
    protected ShellScriptBuildStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public ShellScriptBuilder getBuilder() {
        return (ShellScriptBuilder) getObjectWithStepConfig();
    }

    /**
     * The new step receives this config's builder object itself, not a copy, followed by the
     * attributes common to all steps.
     */
    public Step buildStep() {
        ShellScriptBuildStep result = new ShellScriptBuildStep();
        result.setBuilder(getBuilder());
        copyCommonStepAttributes(result);
        return result;
    }

    public String getName() {
        return ((ShellScriptBuilder) getObjectWithStepConfig()).getName();
    }

    @Override
    public ShellScriptBuildStepConfig duplicate() {
        // A null builder is carried over as null rather than duplicated.
        ShellScriptBuilder builder = getBuilder() == null ? null : getBuilder().duplicate();
        ShellScriptBuildStepConfig result = new ShellScriptBuildStepConfig(builder);
        duplicateCommonAttributes(result);
        return result;
    }
}
