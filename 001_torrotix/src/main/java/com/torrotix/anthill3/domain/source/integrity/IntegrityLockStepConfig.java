/*
 * Configures a lock step that carries one extra value, the cpid. buildStep wraps this config in an
 * IntegrityLockStep and copies the common step attributes onto it. duplicate copies the common
 * attributes plus the cpid, and getName falls back to a fixed label. Unlike the other step configs
 * here, it extends StepConfig directly.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.integrity.IntegrityLockStep;

public class IntegrityLockStepConfig 
    extends StepConfig {
    private static final long serialVersionUID = 1L;

    private String cpid;
    
//----------------------------------------------------------------------------------------------
    /**
    * Constructor.
    *
    */
    public IntegrityLockStepConfig() {
        // Unlike the sibling configs, this constructor passes null to a one-argument parent
        // constructor rather than calling a no-argument one.
        super(null);
    }

//----------------------------------------------------------------------------------------------
    /**
     * Constructor
     * @param isNew
     */
    protected IntegrityLockStepConfig(boolean isNew) {
        super(isNew);
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        IntegrityLockStep result 
            = new IntegrityLockStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public String getName() {
        String result = super.getName();
        
        // Only a null name is replaced; an empty name comes back as is. The "Lock Objects"
        // fallback is returned but never stored.
        if (result == null) {
            result = "Lock Objects";
        }
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public StepConfig duplicate() {
        IntegrityLockStepConfig result = new IntegrityLockStepConfig();

        duplicateCommonAttributes(result);
        // The cpid is copied by hand after the common attributes; without this line the copy would
        // have a null cpid.
        result.setCpid(getCpid());

        return result;
    }
    
//----------------------------------------------------------------------------------------------
    public String getCpid() {
        return cpid;
    }

//----------------------------------------------------------------------------------------------
    public void setCpid(String cpid) {
        // Unlike setDeleteMethod, this setter does not call setDirty.
        this.cpid = cpid;
    }
    

}
