/*
 * Defines the Mercurial cleanup step configuration. buildStep wraps the config in a
 * MercurialCleanupStep and applies the common step attributes. duplicate produces a new config
 * that holds only the common attributes, because this class adds no state to CleanupStepConfig.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.mercurial.MercurialCleanupStep;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * Serialized under the element name "step-config", the same name the other annotated Mercurial
 * step configs here use.
 */
@XMLSerializableElement(name = "step-config")
public class MercurialCleanupStepConfig
    extends CleanupStepConfig {
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public MercurialCleanupStepConfig() {
    }

    /**
     * Constructor
     */
    protected MercurialCleanupStepConfig(boolean isNew) {
        // The isNew flag is forwarded unchanged to CleanupStepConfig.
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        MercurialCleanupStep result = new MercurialCleanupStep(this);
        // Common attributes are copied after construction, so the step receives whatever is set on
        // this config at build time.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        MercurialCleanupStepConfig result = new MercurialCleanupStepConfig();
        // A fresh public-constructor instance is the target, so the copy starts from defaults
        // before the common attributes are applied.
        duplicateCommonAttributes(result);
        return result;
    }
}
