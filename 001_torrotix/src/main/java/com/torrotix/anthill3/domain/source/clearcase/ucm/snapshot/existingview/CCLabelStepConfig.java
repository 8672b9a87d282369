/*
 * Configuration for a ClearCase label step that adds a components string, a force-baseline flag, a
 * label behavior and an alternative view name to the inherited label settings. Each setter marks
 * the config dirty only when the value actually changes, comparing strings with the null-safe
 * StringUtils.equals. buildStep passes the config to a ClearCaseLabelStep. duplicate copies the
 * inherited label string and message plus the four added fields.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview.ClearCaseLabelStep;

import org.apache.commons.lang3.StringUtils;

public class CCLabelStepConfig extends LabelStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    private String components = null;
    /**
     * This primitive flag defaults to false, and its setter compares with != because there is no
     * null case.
     */
    private boolean forceBaselineOnNoChanges = false;
    private String labelBehavior = null;
    private String alternativeViewName = null;

    public CCLabelStepConfig() {

    }

    protected CCLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        final ClearCaseLabelStep result = new ClearCaseLabelStep(this);
        this.copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @return the components
     */
    public String getComponents() {
        return components;
    }

    /**
     * @param components
     *            the components to set
     */
    public void setComponents(String components) {
        // Assigning an equal value, null included, leaves both the field and the dirty flag
        // untouched.
        if (!StringUtils.equals(components, this.components)) {
            setDirty();
            this.components = components;
        }
    }

    public boolean isForceBaselineOnNoChanges() {
        return forceBaselineOnNoChanges;
    }

    public void setForceBaselineOnNoChanges(boolean forceBaselineOnNoChanges) {
        if (forceBaselineOnNoChanges != this.forceBaselineOnNoChanges) {
            setDirty();
            this.forceBaselineOnNoChanges = forceBaselineOnNoChanges;
        }
    }

    public String getLabelBehavior() {
        return labelBehavior;
    }

    public void setLabelBehavior(String labelBehavior) {
        if (!StringUtils.equals(labelBehavior, this.labelBehavior)) {
            setDirty();
            this.labelBehavior = labelBehavior;
        }
    }

    public String getAlternativeViewName() {
        return alternativeViewName;
    }

    public void setAlternativeViewName(String alternativeViewName) {
        if (!StringUtils.equals(alternativeViewName, this.alternativeViewName)) {
            setDirty();
            this.alternativeViewName = alternativeViewName;
        }
    }

    @Override
    public StepConfig duplicate() {
        final CCLabelStepConfig result = new CCLabelStepConfig();
        this.duplicateCommonAttributes(result);

        // The label string and message belong to the superclass and are copied through its
        // setters.
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        // The added fields are assigned directly rather than through the setters, so copying them
        // does not call setDirty on the new config.
        result.components = components;
        result.forceBaselineOnNoChanges = forceBaselineOnNoChanges;
        result.labelBehavior = labelBehavior;
        result.alternativeViewName = alternativeViewName;
        return result;
    }
}
