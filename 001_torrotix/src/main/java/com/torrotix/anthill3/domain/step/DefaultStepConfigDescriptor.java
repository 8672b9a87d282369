/*
 * Produces the default list of label/value pairs describing a step config. The pairs cover
 * description, active flag, optional pre-condition and post-processing script names, the
 * ignore-failures flag and the timeout. getStepNameValuePairs collects them through
 * addStepNameValuePairs, which subclasses can override to append their own pairs to the same list.
 */
package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;

import java.util.ArrayList;
import java.util.List;

public class DefaultStepConfigDescriptor <SC extends StepConfig>
    implements StepConfigDescriptor {


    /**
     * The field is typed as SC so subclasses reach their own step config type without casting.
     */
    protected final SC stepConfig;

    public DefaultStepConfigDescriptor(SC stepConfig) {
        this.stepConfig = stepConfig;
    }

    public NameValuePair[] getStepNameValuePairs() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        addStepNameValuePairs(list);
        return list.toArray(new NameValuePair[0]);
    }

    /**
     * The order of the add calls is the order of the returned pairs. Script entries are left out
     * when no script is set.
     */
    protected void addStepNameValuePairs(List<NameValuePair> nameValuePairList) {
        nameValuePairList.add(new NameValuePair("Description", stepConfig.getDescription()));
        nameValuePairList.add(new NameValuePair("Is Active", String.valueOf(stepConfig.isActive())));

        StepPreConditionScript stepPreConditionScript = stepConfig.getPreConditionScript();
        PostProcessScript stepPostProcessScript = stepConfig.getPostProcessScript();

        if (stepPreConditionScript != null) {
            nameValuePairList.add(new NameValuePair("Pre-Condition Script", stepPreConditionScript.getName()));
        }
        nameValuePairList.add(new NameValuePair("Ignore Failures", String.valueOf(stepConfig.isIgnoreMyFailures())));
        if (stepPostProcessScript != null) {
            nameValuePairList.add(new NameValuePair("Post Processing Script", stepPostProcessScript.getName()));
        }
        // A timeout of 0 ms means no timeout and is shown as Never.
        if (stepConfig.getTimeout() == 0) {
            nameValuePairList.add(new NameValuePair("Timeout", "Never"));
        }
        else {
            // Minutes are rounded to the nearest whole number. For example, 90000 ms is 1.5
            // minutes and shows as 2 minute(s), while 20000 ms is about 0.33 minutes and shows as
            // 0 minute(s).
            nameValuePairList.add(new NameValuePair("Timeout", String.valueOf(Math.round(stepConfig.getTimeoutInMinutes())) + " minute(s)"));
        }
    }
}
