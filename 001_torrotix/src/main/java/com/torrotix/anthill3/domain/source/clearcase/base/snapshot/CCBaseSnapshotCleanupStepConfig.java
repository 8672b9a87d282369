/*
 * Configures the cleanup step for a ClearCase base snapshot source. buildStep constructs a
 * CCBaseSnapshotCleanupStep from this config and then passes it to the inherited
 * copyCommonStepAttributes before returning it. duplicate makes a new config and copies only the
 * common attributes.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.snapshot.CCBaseSnapshotCleanupStep;

public class CCBaseSnapshotCleanupStepConfig extends CleanupStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public CCBaseSnapshotCleanupStepConfig() {
    }

    protected CCBaseSnapshotCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        CCBaseSnapshotCleanupStep result = new CCBaseSnapshotCleanupStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
    	// The class declares no settings of its own, so copying the common attributes is all a
    	// copy gets.
    	CCBaseSnapshotCleanupStepConfig result =
    	    new CCBaseSnapshotCleanupStepConfig();
        duplicateCommonAttributes(result);
        
        return result;
    }
}
