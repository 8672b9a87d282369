/*
 * Configures the CCUcmDynamic label step with four settings on top of the inherited label string
 * and message: components, a flag to force a baseline when there are no changes, a label behavior
 * string and an alternative view name. buildStep passes this config to a new
 * CCUcmDynamicLabelStep. Each setter calls setDirty only when the value changes, and duplicate
 * copies every setting onto a new instance.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic.CCUcmDynamicLabelStep;

import org.apache.commons.lang3.StringUtils;

public class CCUcmDynamicLabelStepConfig extends LabelStepConfig {
    
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Stored as one string and written to XML under the components element. Null means unset.
     */
    private String components = null;
    /**
     * Defaults to false, which is also what a fresh instance holds before duplicate copies the
     * value across.
     */
    private boolean forceBaselineOnNoChanges = false;
    private String labelBehavior = null;
    private String alternativeViewName = null;

    public CCUcmDynamicLabelStepConfig() {
        super();
    }
    
    protected CCUcmDynamicLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        CCUcmDynamicLabelStep result = new CCUcmDynamicLabelStep(this);

        copyCommonStepAttributes(result);

        return result;
    }
    

    /**
     * @return the components
     */
    public String getComponents() {
        return components;
    }
    
    /**
     * @param components the components to set
     */
    public void setComponents(String components) {
        // The null-safe comparison means setting null over null causes no change and no dirty
        // mark.
        if (!StringUtils.equals(components, this.components)) {
            setDirty();
            this.components = components;
        }
    }
    
    /**
     * @return the forceBaselineOnNoChanges
     */
    public boolean isForceBaselineOnNoChanges() {
        return forceBaselineOnNoChanges;
    }
    
    /**
     * @param forceBaselineOnNoChanges the forceBaselineOnNoChanges to set
     */
    public void setForceBaselineOnNoChanges(boolean forceBaselineOnNoChanges) {
        // A plain boolean comparison, so setting the same value again leaves the dirty state
        // alone.
        if (forceBaselineOnNoChanges != this.forceBaselineOnNoChanges) {
            setDirty();
            this.forceBaselineOnNoChanges = forceBaselineOnNoChanges;
        }
    }
    
    /**
     * @return the labelBehavior
     */
    public String getLabelBehavior() {
        return labelBehavior;
    }
    
    /**
     * @param labelBehavior the labelBehavior to set
     */
    public void setLabelBehavior(String labelBehavior) {
        if (!StringUtils.equals(labelBehavior, this.labelBehavior)) {
            setDirty();
            this.labelBehavior = labelBehavior;
        }
    }
    
    /**
     * @return the alternativeViewName
     */
    public String getAlternativeViewName() {
        return alternativeViewName;
    }
    
    /**
     * @param alternativeViewName the alternativeViewName to set
     */
    public void setAlternativeViewName(String alternativeViewName) {
        if (!StringUtils.equals(alternativeViewName, this.alternativeViewName)) {
            setDirty();
            this.alternativeViewName = alternativeViewName;
        }
    }
    
    public StepConfig duplicate() {
        CCUcmDynamicLabelStepConfig result = new CCUcmDynamicLabelStepConfig();

        duplicateCommonAttributes(result);

        // Each setting, including the inherited label string and message, is copied one by one. A
        // setting left out here would leave the duplicate with the field's default, such as null
        // or false.
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        result.setAlternativeViewName(getAlternativeViewName());
        result.setComponents(getComponents());
        result.setForceBaselineOnNoChanges(isForceBaselineOnNoChanges());
        result.setLabelBehavior(getLabelBehavior());

        return result;
    }
    
}
