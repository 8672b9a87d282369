/*
 * Holds the settings for a step that approves or rejects packages (package names, process name,
 * comment and a rejected flag) and turns them into a runnable HarvestApprovePackageStep through
 * buildStep. Each setter calls setDirty before storing, whether or not the value changed. getName
 * falls back to a fixed label when no name is set, and duplicate builds a fresh copy field by
 * field.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestApprovePackageStep;

public class HarvestApprovePackageStepConfig extends StepConfig {
	private static final long serialVersionUID = 6970320446428379175L;
	
    private String packageNames = null;
    private String processName = null;
    private String comment = null;
    private boolean isRejected = false;

    /**
     * The public constructor hands null to the parent constructor, while the protected one
     * forwards the caller's isNew flag.
     */
    public HarvestApprovePackageStepConfig() {
        super(null);
    }
    
    protected HarvestApprovePackageStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public Step buildStep() {
        HarvestApprovePackageStep result = new HarvestApprovePackageStep(this);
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
    
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        setDirty();
        this.comment = comment;
    }
    
    public boolean isRejected() {
        return isRejected;
    }

    public void setRejected(boolean rejected) {
        setDirty();
        isRejected = rejected;
    }

    public String getName() {
        String result = super.getName();
        
        // Only null triggers the default label; an empty name from the parent is returned as is.
        if (result == null) {
            result = "Approve Package(s)";
        }
        
        return result;
    }    
    
    public StepConfig duplicate() {
        HarvestApprovePackageStepConfig result = new HarvestApprovePackageStepConfig();
        
        duplicateCommonAttributes(result);
        
        // Copying goes through the setters, so setDirty is called on the copy once for each of
        // these four fields.
        result.setProcessName(getProcessName());
        result.setPackageNames(getPackageNames());
        result.setComment(getComment());
        result.setRejected(isRejected());
        
        return result;
    }
}
