/*
 * Configures a ClearCase get-changelog step. buildStep wraps this config in a
 * ClearCaseGetChangeLogStep and copies the shared step attributes onto it. duplicate copies the
 * common attributes and then the start-criteria settings this class inherits from
 * GetChangelogStepConfig.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview.ClearCaseGetChangeLogStep;

/*
 * configuration for a clearcase get change log step
 */
public class CCGetChangelogStepConfig
    extends GetChangelogStepConfig {

    /**
     * @see java.io.Serializable
     **/
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public CCGetChangelogStepConfig() {
        super();
    }

    /**
     * Constructor
     * @param isNew
     */
    protected CCGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetChangelogStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        ClearCaseGetChangeLogStep result = new ClearCaseGetChangeLogStep(this);
        // The shared step settings are applied after the step is constructed around this config.
        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetChangelogStepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        CCGetChangelogStepConfig result = new CCGetChangelogStepConfig();
        duplicateCommonAttributes(result);

        // The six start-criteria values are set individually, each from its getter: start date,
        // status, their scripts and their script languages.
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());

        return result;
    }
}
