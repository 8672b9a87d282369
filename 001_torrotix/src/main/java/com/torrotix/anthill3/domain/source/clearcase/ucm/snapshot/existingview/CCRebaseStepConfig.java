/*
 * Configuration for a ClearCase rebase step that holds a single baseline string. buildStep passes
 * the config to a ClearCaseRebaseStep and copies the common step attributes onto it. duplicate
 * copies those attributes and the baseline string.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview.ClearCaseRebaseStep;

import org.apache.commons.lang3.StringUtils;

public class CCRebaseStepConfig extends StepConfig {

    private static final long serialVersionUID = 6970320446428379175L;
    private String rebaseBaselineStr = null;

    public CCRebaseStepConfig() {
        // Passes null to the superclass constructor, unlike the protected constructor, which
        // forwards isNew.
        super(null);
    }

    protected CCRebaseStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        final ClearCaseRebaseStep result = new ClearCaseRebaseStep(this);
        this.copyCommonStepAttributes(result);
        return result;
    }

    public String getRebaseBaselineStr() {
        return rebaseBaselineStr;
    }

    public void setRebaseBaselineStr(String rebaseBaselineStr) {
        if (!StringUtils.equals(rebaseBaselineStr, this.rebaseBaselineStr)) {
            setDirty();
            this.rebaseBaselineStr = rebaseBaselineStr;
        }
    }

    @Override
    public StepConfig duplicate() {
        final CCRebaseStepConfig result = new CCRebaseStepConfig();
        this.duplicateCommonAttributes(result);
        // Unlike the promote-baseline copy, this goes through the setter, so a non-null baseline
        // marks the new config dirty.
        result.setRebaseBaselineStr(getRebaseBaselineStr());
        return result;
    }
}
