/*
 * Configures the label step for a ClearCase base snapshot source. buildStep constructs a
 * CCBaseSnapshotLabelStep from this config and passes it to copyCommonStepAttributes. duplicate
 * copies the common attributes plus the label settings.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.snapshot.CCBaseSnapshotLabelStep;

public class CCBaseSnapshotLabelStepConfig extends LabelStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public CCBaseSnapshotLabelStepConfig() {
    }

    protected CCBaseSnapshotLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        CCBaseSnapshotLabelStep result = new CCBaseSnapshotLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        // The label string and message come from the parent config, so they are copied by hand;
        // the common attribute copy does not carry them here.
        CCBaseSnapshotLabelStepConfig result = new CCBaseSnapshotLabelStepConfig();
        duplicateCommonAttributes(result);
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        return result;
    }
}
