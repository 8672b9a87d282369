/*
 * Configures the CCUcmDynamic rebase step with one setting, the rebase baseline string, on top of
 * the common step attributes. buildStep passes this config to a new CCUcmDynamicRebaseStep, and
 * duplicate copies both the common attributes and the baseline string.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic.CCUcmDynamicRebaseStep;

import org.apache.commons.lang3.StringUtils;

public class CCUcmDynamicRebaseStepConfig extends StepConfig {
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Null until set, and stored under the baseline element by both XML classes.
     */
    private String rebaseBaselineStr = null;

    public CCUcmDynamicRebaseStepConfig() {
        super(null);
    }
    
    protected CCUcmDynamicRebaseStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public Step buildStep() {
        CCUcmDynamicRebaseStep result = new CCUcmDynamicRebaseStep(this);

        copyCommonStepAttributes(result);

        return result;
    }

    public String getRebaseBaselineStr() {
        return rebaseBaselineStr;
    }

    public void setRebaseBaselineStr(String rebaseBaselineStr) {
        // The null-safe comparison means setDirty fires only on an actual change.
        if (!StringUtils.equals(rebaseBaselineStr, this.rebaseBaselineStr)) {
            setDirty();
            this.rebaseBaselineStr = rebaseBaselineStr;
        }
    }

    public StepConfig duplicate() {
        CCUcmDynamicRebaseStepConfig result = new CCUcmDynamicRebaseStepConfig();

        duplicateCommonAttributes(result);
        result.setRebaseBaselineStr(getRebaseBaselineStr());
        
        return result;
    }
}
