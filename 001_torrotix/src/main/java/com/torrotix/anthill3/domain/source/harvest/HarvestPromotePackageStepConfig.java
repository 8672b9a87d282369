package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestPromotePackageStep;

/**
 * Step config for promoting Harvest packages. Package names are held as a single string, next to a
 * process name. It extends StepConfig directly rather than a source step base.
 */
public class HarvestPromotePackageStepConfig extends StepConfig {

    /** 
     * Generated serial version UID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     *  persisted members
     */
    private String packageNames = null;
    private String processName = null;
    
    /**
     * Public constructor
     */
    public HarvestPromotePackageStepConfig() {
        super(null);
    }
    
    /**
     * Constructor
     * @param isNew
     */
    protected HarvestPromotePackageStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // Common step attributes are copied onto the step after it is built from this config.
        HarvestPromotePackageStep result = new HarvestPromotePackageStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * Returns the process name, null if none.
     * @return text - The process name; null if none.
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * Specifies a process name.
     * @param processName - The new process name; null if none.
     */
    public void setProcessName(String processName) {
        // Marks the config dirty on every call, even when the value is unchanged.
        setDirty();
        this.processName = processName;
    }

    /**
     * Returns the package names, null if none.
     * @return text - The package names; null if none.
     */
    public String getPackageNames() {
        return packageNames;
    }

    /**
     * Specifies the package names.
     * @param packageNames - The new package names; null if none.
     */
    public void setPackageNames(String packageNames) {
        setDirty();
        this.packageNames = packageNames;
    }

    @Override
    public String getName() {
        // Falls back to "Promote Package(s)" when no name is set, so this method never returns
        // null.
        String result = super.getName();
        if (result == null) {
            result = "Promote Package(s)";
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // The copy carries the common attributes, the process name and the package names.
        HarvestPromotePackageStepConfig result = new HarvestPromotePackageStepConfig();
        this.duplicateCommonAttributes(result);
        result.setProcessName(getProcessName());
        result.setPackageNames(getPackageNames());
        return result;   }
}
