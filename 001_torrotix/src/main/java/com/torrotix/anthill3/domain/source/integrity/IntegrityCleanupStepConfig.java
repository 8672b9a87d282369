/*
 * Holds the settings for a cleanup step and turns them into a runnable step. buildStep wraps this
 * config in a new IntegrityCleanupStep and copies the inherited common attributes onto it.
 * duplicate makes a fresh config that carries the common attributes plus the delete method. The
 * delete method is the only setting added here; it starts as "members", and setting it marks the
 * config dirty.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.integrity.IntegrityCleanupStep;

public class IntegrityCleanupStepConfig 
    extends CleanupStepConfig {
    private static final long serialVersionUID = 1L;

    /**
     * Both constructors leave this at "members"; duplicate and the setter can overwrite it with
     * any string, including null.
     */
    private String deleteMethod = "members";
    
//----------------------------------------------------------------------------------------------
    /**
    * Constructor.
    *
    */
    public IntegrityCleanupStepConfig() {
        super();
    }

//----------------------------------------------------------------------------------------------
    /**
     * Constructor
     * @param isNew
     */
    protected IntegrityCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        IntegrityCleanupStep result = new IntegrityCleanupStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public StepConfig duplicate() {
        IntegrityCleanupStepConfig result = new IntegrityCleanupStepConfig();

        duplicateCommonAttributes(result);
        // The delete method is set explicitly after the common attributes; without this line the
        // copy would keep the "members" default whatever this config holds.
        result.setDeleteMethod(getDeleteMethod());

        return result;
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    public String getDeleteMethod() {
        return deleteMethod;
    }

//----------------------------------------------------------------------------------------------
    public void setDeleteMethod(String deleteMethod) {
        // Marks the config dirty on every call, even when the value is unchanged, unlike the
        // equality-checked setters in IntegritySourceConfig.
        setDirty();
        
        this.deleteMethod = deleteMethod;
    }
}
