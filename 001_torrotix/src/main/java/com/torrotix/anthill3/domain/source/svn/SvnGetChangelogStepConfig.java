/*
 * Configuration for the SVN changelog step. buildStep creates an SvnGetChangeLogStep with the
 * common step attributes, and duplicate copies those attributes plus the start-date and
 * start-status settings.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.svn.SvnGetChangeLogStep;

public class SvnGetChangelogStepConfig extends GetChangelogStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public SvnGetChangelogStepConfig() {

    }

    protected SvnGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        SvnGetChangeLogStep result = new SvnGetChangeLogStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        SvnGetChangelogStepConfig result = new SvnGetChangelogStepConfig();
        super.duplicateCommonAttributes(result);

        // Date and status are each copied as three values: the value, its script and the script
        // language. Dropping one leaves the copy with its default for that value.
        result.setStartDate(this.getStartDate());
        result.setStartDateScript(this.getStartDateScript());
        result.setDateScriptLanguage(this.getDateScriptLanguage());

        result.setStartStatus(this.getStartStatus());
        result.setStartStatusScript(this.getStartStatusScript());
        result.setStatusScriptLanguage(this.getStatusScriptLanguage());

        return result;
    }
}
