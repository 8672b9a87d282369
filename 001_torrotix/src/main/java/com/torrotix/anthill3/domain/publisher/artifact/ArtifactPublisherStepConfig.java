/*
 * Wraps an ArtifactPublisher as a step config. buildStep hands the whole publisher to the step, so
 * the step reads its settings from it, and duplicate copies the publisher before copying the
 * shared step attributes.
 */
package com.torrotix.anthill3.domain.publisher.artifact;

import com.torrotix.anthill3.domain.publisher.PublisherStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.publisher.artifact.ArtifactPublisherStep;

/**
 * The StepConfig version of the ArtifactPublisher
 */
public class ArtifactPublisherStepConfig extends PublisherStepConfig {
    /**
     * SVUID
     */
    private static final long serialVersionUID = -4906251007919179136L;

    /**
     * Constructor
     */
    public ArtifactPublisherStepConfig() {
        // Starts from a new publisher with empty pattern sets.
        super(new ArtifactPublisher());
    }
    
    public ArtifactPublisherStepConfig(ArtifactPublisher pub) {
        super(pub);
    }
    
    /**
     * No publisher is supplied; only the isNew flag is passed up.
     */
    protected ArtifactPublisherStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public ArtifactPublisher getArtifactPublisher() {
        return (ArtifactPublisher)this.getObjectWithStepConfig();
    }
    
    @Override
    public Step buildStep() {
        // The step gets the publisher object itself, so later changes to it are visible to the
        // step.
        ArtifactPublisherStep artifactPubStep = new ArtifactPublisherStep(getArtifactPublisher());
        copyCommonStepAttributes(artifactPubStep);
        
        return artifactPubStep;
    }

    @Override
    public String getName() {
        return getArtifactPublisher().getName();
    }

    @Override
    public StepConfig duplicate() {
        // The publisher is duplicated first so the copy config doesn't share it with this one.
        ArtifactPublisherStepConfig result = new ArtifactPublisherStepConfig((ArtifactPublisher) getArtifactPublisher().duplicate());
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
