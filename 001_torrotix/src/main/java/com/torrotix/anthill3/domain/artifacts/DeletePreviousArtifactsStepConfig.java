/*
 * Configures a step that deletes previous artifacts; it keeps no settings of its own beyond the
 * common step attributes.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.artifacts.DeletePreviousArtifactsStep;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config")
public class DeletePreviousArtifactsStepConfig extends StepConfig {
    
    private static final long serialVersionUID = 4955003803322897057L;

    /**
     * Sets the default name. The boolean constructor sets no name at all.
     */
    public DeletePreviousArtifactsStepConfig() {
        super((Object) null);
        
        setName("Delete Previous Artifacts");
    }
    
    /**
     * @param dependentPersistent
     */
    public DeletePreviousArtifactsStepConfig(Object dependentPersistent) {
        super(dependentPersistent);
        
        setName("Delete Previous Artifacts"); 
    }
    
    /**
     * @param isNew
     */
    protected DeletePreviousArtifactsStepConfig(boolean isNew) {
        super(isNew);
    }
    
    
    @Override
    public Step buildStep() {
        // Each call returns a new step carrying the shared step attributes copied from this
        // config.
        DeletePreviousArtifactsStep result = new DeletePreviousArtifactsStep();
        copyCommonStepAttributes(result);
        return result;
    }
    
    @Override
    public DeletePreviousArtifactsStepConfig duplicate() {
        // The no-argument constructor gives the copy the default name and no dependent persistent
        // before the common attributes are copied onto it.
        DeletePreviousArtifactsStepConfig result = new DeletePreviousArtifactsStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
