/*
 * Configuration for a ClearCase promote-baseline step that holds a label string, a level string
 * and a message directly on top of StepConfig. buildStep gives the config to a
 * ClearCasePromoteBaselineStep and then copies the common step attributes onto it. duplicate
 * copies the common attributes and the three strings.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview.ClearCasePromoteBaselineStep;

import org.apache.commons.lang3.StringUtils;

public class CCPromoteBaselineStepConfig extends StepConfig {

    private static final long serialVersionUID = 6970320446428379175L;
    private String labelStr = null;
    private String levelStr = null;
    private String message = null;

    public CCPromoteBaselineStepConfig() {
        // The no-argument constructor passes null to the superclass constructor, while the
        // protected one forwards an explicit isNew flag.
        super(null);
    }

    protected CCPromoteBaselineStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        final ClearCasePromoteBaselineStep result = new ClearCasePromoteBaselineStep(this);
        this.copyCommonStepAttributes(result);
        return result;
    }

    public String getLabelStr() {
        return labelStr;
    }

    public void setLabelStr(String labelStr) {
        // Each setter marks the config dirty only when the value changes, and StringUtils.equals
        // treats two nulls as equal.
        if (!StringUtils.equals(labelStr, this.labelStr)) {
            setDirty();
            this.labelStr = labelStr;
        }
    }

    public String getLevelStr() {
        return levelStr;
    }

    public void setLevelStr(String levelStr) {
        if (!StringUtils.equals(levelStr, this.levelStr)) {
            setDirty();
            this.levelStr = levelStr;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        if (!StringUtils.equals(message, this.message)) {
            setDirty();
            this.message = message;
        }
    }

    @Override
    public StepConfig duplicate() {
        final CCPromoteBaselineStepConfig result = new CCPromoteBaselineStepConfig();
        this.duplicateCommonAttributes(result);
        // The fields are assigned directly, so the copy's setters and their dirty marking are not
        // used.
        result.message = message;
        result.levelStr = levelStr;
        result.labelStr = labelStr;
        return result;
    }
}
