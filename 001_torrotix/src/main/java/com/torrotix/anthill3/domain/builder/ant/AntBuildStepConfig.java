/*
 * Holds the configuration of an Ant build step around an AntBuilder, turns it into a runnable
 * AntBuildStep and makes deep copies of itself. The builder is stored through the base class and
 * read back by casting, so only AntBuilder instances may be passed in.
 */
package com.torrotix.anthill3.domain.builder.ant;

import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.ant.AntBuildStep;

public class AntBuildStepConfig extends BuilderStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;
    
    public AntBuildStepConfig() {
        this(new AntBuilder());
    }
    
    protected AntBuildStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public AntBuildStepConfig(AntBuilder builder) {
        super(builder);
        // Only this constructor, and so the no-argument one, installs the Ant default post-process
        // script here; the protected constructor does not set it.
        this.setPostProcessScript(PostProcessScriptFactory.getInstance().restoreAntDefaultHandle());
    }
    
    public AntBuilder getBuilder() {
        return (AntBuilder) getObjectWithStepConfig();
    }
    
    @Override
    public Step buildStep() {
        AntBuildStep result = new AntBuildStep();
        // The new step shares this config's builder instance rather than a copy.
        result.setBuilder(getBuilder());
        copyCommonStepAttributes(result);
        return result;
    }
    
    @Override
    public String getName() {
        return ((AntBuilder) this.getObjectWithStepConfig()).getName();
    }
    
    @Override
    public AntBuildStepConfig duplicate() {
        // A null builder stays null; otherwise each Ant field is copied into a new AntBuilder, so
        // edits to the copy leave the original alone.
        AntBuilder builder = getBuilder() == null ? null : getBuilder().duplicate();
        AntBuildStepConfig result = new AntBuildStepConfig(builder);
        duplicateCommonAttributes(result);
        return result;
    }
}
