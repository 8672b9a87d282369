/*
 * Holds the settings for an assign-label step: a label given either by name or by a persisted
 * handle, plus a cascade mode. Each setter marks the config dirty only when the value actually
 * changes. buildStep uses the name when it is non-empty and otherwise the handle, then copies the
 * cascade mode onto the new step. The Label object is transient and getLabel resolves it lazily
 * from the handle, while duplicate copies the name, handle, cached label and mode into a fresh
 * config.
 */
package com.torrotix.anthill3.domain.label;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.label.AssignLabelStep;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class AssignLabelStepConfig
    extends StepConfig {
    
    private static final long serialVersionUID = 2L;
    
    /**
     * Package-visible so the XML marshaller in this package can restore it directly, bypassing the
     * dirty-tracking setter.
     */
    String labelName = null;
    Handle labelHandle = null;
    
    AssignLabelCascadeMode cascadeMode = AssignLabelCascadeMode.NONE;
    
    /**
     * Not serialized; after deserialization getLabel rebuilds it from labelHandle on first use.
     */
    private transient Label label = null;
    private transient BuildLife buildLife = null;

    
    public AssignLabelStepConfig() {
        super(null);
    }
    
    protected AssignLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public AssignLabelStep buildStep() {
        AssignLabelStep result = null;
        
        // A non-empty name wins even when a handle is also set, so a config with name "release"
        // and a stored handle builds its step by name.
        if (!StringUtil.isEmpty(getLabelName())) {
            result = new AssignLabelStep(buildLife, getLabelName());
        }
        else {
            result = new AssignLabelStep(buildLife, getLabelHandle());
        }
        
        // Must come after construction, because the override casts the result to AssignLabelStep
        // to set its cascade mode.
        copyCommonStepAttributes(result);
        return result;
    }
    
    
    /**
     * @param labelName the labelName to set
     */
    public void setLabelName(String labelName) {
        if (!ObjectUtil.isEqual(this.labelName, labelName)) {
            this.setDirty();
            this.labelName = labelName;
        }
    }

    /**
     * @return the labelName
     */
    public String getLabelName() {
        return labelName;
    }

    /**
     * Retrieves the handle of the Label.
     *
     * @return the label handle
     */
    protected Handle getLabelHandle() {
        return labelHandle;
    }
    
    /**
     * @param label the label to set
     */
    public void setLabel(Label label) {
        Handle labelHandle = Handle.valueOf(label);
        // Change detection compares handles, so a different Label object with an equal handle
        // leaves both the handle and the cached label as they were.
        if (!ObjectUtil.isEqual(labelHandle, this.labelHandle)) {
            this.setDirty();
            this.labelHandle = labelHandle;
            this.label = label;
        }
    }

    /**
     * @return the label
     */
    public Label getLabel() {
        // Dereferences once and caches the result; stays null when no handle has been set.
        if (label == null && labelHandle != null) {
            label = (Label)labelHandle.dereference();
        }
        
        return label;
    }
    
    @Override
    public String getName() {
        // Falls back to "Assign Label" when the inherited name is null.
        return StringUtils.defaultString(super.getName(), "Assign Label");
    }

    public void setCascadeMode(AssignLabelCascadeMode cascadeMode) {
        // A null mode is rejected with a NullPointerException before any state changes.
        Validate.notNull(cascadeMode, "Cascade mode can not be null");
        if (!ObjectUtil.isEqual(this.cascadeMode, cascadeMode)) {
            this.setDirty();
            this.cascadeMode = cascadeMode;
        }
    }

    public AssignLabelCascadeMode getCascadeMode() {
        return this.cascadeMode;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public AssignLabelStepConfig duplicate() {
        AssignLabelStepConfig dupe = new AssignLabelStepConfig(true);
        duplicateCommonAttributes(dupe);
        
        return dupe;
    }

    @Override
    protected void duplicateCommonAttributes(StepConfig config) {
        super.duplicateCommonAttributes(config);
        
        AssignLabelStepConfig sc = (AssignLabelStepConfig)config;
        // Assigns fields directly instead of using the setters, so their dirty marking is skipped
        // and the copy shares the same handle and cached Label references.
        sc.labelName = labelName;
        sc.labelHandle = labelHandle;
        sc.label = label;
        sc.cascadeMode = cascadeMode;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#copyCommonStepAttributes(com.torrotix.anthill3.step.Step)
     */
    @Override
    protected void copyCommonStepAttributes(Step step) {
        super.copyCommonStepAttributes(step);
        
        AssignLabelStep labelStep = (AssignLabelStep)step;
        labelStep.setCascadeMode(getCascadeMode());
    }
}
