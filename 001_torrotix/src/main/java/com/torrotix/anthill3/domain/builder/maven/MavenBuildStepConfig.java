/*
 * Wraps a MavenBuilder as a step configuration. The public constructors attach a new or given
 * builder and install the default Maven post-process script. buildStep turns the config into a
 * MavenBuildStep that carries the same builder, and duplicate deep-copies the builder before
 * copying the shared step attributes.
 */
package com.torrotix.anthill3.domain.builder.maven;

import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.maven.MavenBuildStep;

public class MavenBuildStepConfig extends BuilderStepConfig {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Creates a config around a new, empty Maven builder.
     */
    public MavenBuildStepConfig() {
        // Delegates so that a fresh builder also gets the default Maven post-process script set by
        // the other constructor.
        this(new MavenBuilder());
    }
    
    /**
     * CTOR
     * @param builder
     */
    public MavenBuildStepConfig(MavenBuilder builder) {
        super(builder);
        setPostProcessScript(PostProcessScriptFactory.getInstance()
                .restoreMavenDefaultHandle());
    }

    /**
     * Passes only isNew to the superclass, so no builder is attached and no post-process script is
     * set here.
     */
    protected MavenBuildStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public MavenBuilder getBuilder() {
        return (MavenBuilder) getObjectWithStepConfig();
    }
    
    @Override
    public Step buildStep() {
        MavenBuildStep result = new MavenBuildStep();
        // The step receives this config's builder instance itself, not a copy.
        result.setBuilder(getBuilder());
        
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    @Override
    public String getName() {
        return ((MavenBuilder) getObjectWithStepConfig()).getName();
    }

    @Override
    public MavenBuildStepConfig duplicate() {
        // A null builder stays null; otherwise the copy gets its own MavenBuilder, so editing one
        // config's builder does not change the other's.
        MavenBuilder builder = getBuilder() == null ? null : getBuilder().duplicate();
        
        MavenBuildStepConfig result = new MavenBuildStepConfig(builder);

        duplicateCommonAttributes(result);
        
        return result;
    }
}
