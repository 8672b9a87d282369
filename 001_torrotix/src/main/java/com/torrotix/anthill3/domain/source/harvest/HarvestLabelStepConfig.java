package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestLabelStep;

/**
 * Harvest label step config. It adds a package group, a process name and a visibility flag to the
 * inherited label settings.
 */
public class HarvestLabelStepConfig extends LabelStepConfig  {

    /** 
     * Generated serial version UID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     *  persisted members
     */
    private String packageGroup = null;
    /**
     * The XML marshaller injects these fields by their names "packageGroup", "processName" and
     * "isVisible". Renaming any of them breaks loading.
     */
    private String processName = null;
    private boolean isVisible = false;
    
    /**
     * constructor
     */
    public HarvestLabelStepConfig() {
    }
    
    /**
     * Constructor
     * @param isNew
     */
    protected HarvestLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // Common step attributes are copied onto the step after it is built from this config.
        HarvestLabelStep result = new HarvestLabelStep(this);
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
     * Returns the package group, null if none.
     * @return text - The package group; null if none.
     */
    public String getPackageGroup() {
        return packageGroup;
    }

    /**
     * Specifies a package group.
     * @param packageGroup - The new package group; null if none.
     */
    public void setPackageGroup(String packageGroup) {
        setDirty();
        this.packageGroup = packageGroup;
    }
    
    /**
     * Returns true if the label should be visible, false otherwise.
     * @return - a boolean determining if the label should be visible
     */
    public boolean isVisible() {
        return isVisible;
    }
    
    /**
     * Sets true if the label should be visible, false otherwise.
     * @param isVisible
     */
    public void setVisible(boolean isVisible) {
        setDirty();
        this.isVisible = isVisible;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // Copies the common attributes, then the label string and message, then the three Harvest
        // fields. A field added to this class needs its own line here, or the copy keeps the
        // default.
        HarvestLabelStepConfig result = new HarvestLabelStepConfig();
        this.duplicateCommonAttributes(result);
        result.setLabelString(this.getLabelString());
        result.setMessage(this.getMessage());
        result.setProcessName(getProcessName());
        result.setPackageGroup(getPackageGroup());
        result.setVisible(isVisible());
        return result;
    }
}
