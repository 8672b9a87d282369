/*
 * Configures the get-users step for a ClearCase base snapshot source. buildStep constructs a
 * CCBaseSnapshotGetUsersStep from this config and then applies the inherited common step
 * attributes. duplicate copies only the common attributes to a fresh instance, because the class
 * declares no settings of its own.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.snapshot.CCBaseSnapshotGetUsersStep;

public class CCBaseSnapshotGetUsersStepConfig extends GetUsersStepConfig {
	private static final long serialVersionUID = 6970320446428379175L;

	public CCBaseSnapshotGetUsersStepConfig() {
	}

	protected CCBaseSnapshotGetUsersStepConfig(boolean isNew) {
		super(isNew);
	}

	@Override
	public Step buildStep() {
		CCBaseSnapshotGetUsersStep result = new CCBaseSnapshotGetUsersStep(this);
		copyCommonStepAttributes(result);
		return result;
	}

	@Override
	public StepConfig duplicate() {
		CCBaseSnapshotGetUsersStepConfig result = new CCBaseSnapshotGetUsersStepConfig();
		duplicateCommonAttributes(result);
		return result;
	}
}
