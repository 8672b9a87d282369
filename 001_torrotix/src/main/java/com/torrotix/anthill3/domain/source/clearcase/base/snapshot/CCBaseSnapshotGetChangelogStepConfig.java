/*
 * Configures the changelog step for a ClearCase base snapshot source. buildStep constructs a
 * CCBaseSnapshotGetChangeLogStep from this config and passes it to copyCommonStepAttributes.
 * duplicate starts from a fresh instance and copies the common attributes plus the changelog start
 * settings.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.snapshot.CCBaseSnapshotGetChangeLogStep;

public class CCBaseSnapshotGetChangelogStepConfig extends GetChangelogStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public CCBaseSnapshotGetChangelogStepConfig() {
    }

    protected CCBaseSnapshotGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
    	CCBaseSnapshotGetChangeLogStep result = new CCBaseSnapshotGetChangeLogStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
    	// Beyond the common attributes, the start date, the start status, the script for each and
    	// the language of each script are copied one by one. A start setting added to the parent
    	// class is lost in copies unless it is added to this list.
    	CCBaseSnapshotGetChangelogStepConfig result = new CCBaseSnapshotGetChangelogStepConfig();
        duplicateCommonAttributes(result);
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());
        return result;
    }
}
