/*
 * Adapts an ArtifactDeliver into a step config and links the publisher back to it as owner, so the
 * publisher can find its project through this config's job config. buildStep resolves the artifact
 * set and reads the four flags at build time, and duplicate copies the publisher before copying
 * the shared step attributes.
 */
package com.torrotix.anthill3.domain.publisher.artifact;

import com.torrotix.anthill3.domain.publisher.PublisherStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.artifacts.ArtifactDeliverStep;

/**
 * The StepConfig version of the ArtifactDeliver
 */
public class ArtifactDeliverStepConfig extends PublisherStepConfig {
    /**
     * SVUID
     */
    private static final long serialVersionUID = -4906251007919179136L;

    /**
     * Constructor
     */
    public ArtifactDeliverStepConfig() {
        // Delegates so the new publisher also gets this config as its owner.
        this(new ArtifactDeliver());
    }
    
    public ArtifactDeliverStepConfig(ArtifactDeliver pub) {
        super(pub);
        // Without this back-link, ArtifactDeliver.getProject returns null and lookups by name
        // fail.
        pub.setOwner(this);
    }
    
    /**
     * Creates no publisher and sets no owner; only the isNew flag is passed up.
     */
    protected ArtifactDeliverStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Replaces the wrapped publisher and links it back to this config.
     */
    public void setArtifactModule(ArtifactDeliver mod) {
        this.setObjectWithStepConfig(mod);
        mod.setOwner(this);
    }
    
    public ArtifactDeliver getArtifactDeliver() {
        return (ArtifactDeliver)this.getObjectWithStepConfig();
    }
    
    @Override
    public Step buildStep() {
        // The set is resolved now and may be null if nothing resolves; the flags are passed as
        // set, override, owner, group, permissions.
        ArtifactDeliverStep artifactPubStep = new ArtifactDeliverStep(this.getArtifactDeliver().getArtifactSet(),
                this.getArtifactDeliver().isOverride(),
                this.getArtifactDeliver().isIncludeOwner(),
                this.getArtifactDeliver().isIncludeGroup(),
                this.getArtifactDeliver().isIncludePermissions());
        copyCommonStepAttributes(artifactPubStep);
        
        return artifactPubStep;
    }

    @Override
    public String getName() {
        return getArtifactDeliver().getName();
    }

    @Override
    public StepConfig duplicate() {
        // The copy config's constructor makes it the owner of the duplicated publisher.
        ArtifactDeliverStepConfig result = new ArtifactDeliverStepConfig((ArtifactDeliver)getArtifactDeliver().duplicate());
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
