/*
 * Holds the package names and process name for a demote step and builds a HarvestDemotePackageStep
 * from them, copying the common attributes onto it. The setters call setDirty before storing, even
 * when the value is unchanged. duplicate copies the common attributes plus both fields through
 * those setters.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestDemotePackageStep;

public class HarvestDemotePackageStepConfig extends StepConfig {
	private static final long serialVersionUID = 6970320446428379175L;
	
    private String packageNames = null;
    private String processName = null;

    public HarvestDemotePackageStepConfig() {
        // Passes null to the parent constructor, unlike the protected constructor, which forwards
        // isNew.
        super(null);
    }
    
    protected HarvestDemotePackageStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public Step buildStep() {
        HarvestDemotePackageStep result = new HarvestDemotePackageStep(this);
        copyCommonStepAttributes(result);
        
        return result;        
    }    
    
    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        setDirty();
        this.processName = processName;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public void setPackageNames(String packageNames) {
        setDirty();
        this.packageNames = packageNames;
    }

    public String getName() {
        String result = super.getName();
        
        // Only a null name is replaced by the default label; an empty one is returned unchanged.
        if (result == null) {
            result = "Demote Package(s)";
        }
        
        return result;
    }    
    
    public StepConfig duplicate() {
        HarvestDemotePackageStepConfig result = new HarvestDemotePackageStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setProcessName(getProcessName());
        result.setPackageNames(getPackageNames());
        
        return result;
    }
}
