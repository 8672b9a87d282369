/*
 * Configuration for a ClearCase changelog step that adds a ClearQuest regular expression to the
 * inherited changelog settings. buildStep hands the config to a ClearCaseGetChangeLogStep, which
 * can ask it for the changelog start date and for the baseline lists of the start and current
 * build lives. Baseline lists come from the numbered build life properties
 * anthill3.baseline.info.0, .1 and so on, read in order until one is missing. duplicate copies the
 * regex and the start date and status settings through their setters.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview.ClearCaseGetChangeLogStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CCGetChangelogStepConfig extends GetChangelogStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    private String clearQuestRegEx = null;
    
    public CCGetChangelogStepConfig() {

    }

    protected CCGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        final ClearCaseGetChangeLogStep result = new ClearCaseGetChangeLogStep(this);
        this.copyCommonStepAttributes(result);
        return result;
    }

    public String getClearQuestRegEx() {
        return clearQuestRegEx;
    }

    /**
     * StringUtils.equals treats two nulls as equal, so setting the same value, null included,
     * leaves the dirty flag untouched.
     */
    public void setClearQuestRegEx(String clearQuestRegEx) {
        if (!StringUtils.equals(this.clearQuestRegEx, clearQuestRegEx)) {
            setDirty();
            this.clearQuestRegEx = clearQuestRegEx;
        }
    }
    
    @Override
    public Date calculateChangeLogStartDate() {
        // The cast expects the current source config to be a ClearCaseSourceConfig, and any other
        // type throws ClassCastException; when there is no current config, the superclass
        // calculation is used.
        ClearCaseSourceConfig sourceConfig = (ClearCaseSourceConfig) SourceConfigLookup.getCurrent();
        if (sourceConfig != null && sourceConfig.getBuildingFromChildStream()) {
            // When building from a child stream, the start date is the current time rather than
            // the inherited calculation.
            return new Date();
        }
        return super.calculateChangeLogStartDate();
    }

    public String[] calculateStartChangeLogStartBaslineInfo() {
        // The start build life comes from the inherited calculateStartBuildLife; a null there
        // gives a null result.
        BuildLife startBuildLife = calculateStartBuildLife();
        String[] result = getBaselineInfoForBuildLife(startBuildLife);
        return result;
    }
    
    /**
     * The end list uses the build life currently being processed, and the result is null when
     * there is none.
     */
    public String[] calculateEndChangeLogStartBaslineInfo() {
       return getBaselineInfoForBuildLife(BuildLifeLookup.getCurrent());
    }

    @Override
    public StepConfig duplicate() {
        final CCGetChangelogStepConfig result = new CCGetChangelogStepConfig();
        this.duplicateCommonAttributes(result);

        result.setClearQuestRegEx(getClearQuestRegEx());
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());
        return result;
    }

    /**
     * Helper method to get the baseline information for the given buildLife
     *
     * @param buildLife build life to read the numbered baseline properties from
     *
     * @return the baseline information, or null if buildLife is null.
     */
    private String[] getBaselineInfoForBuildLife(BuildLife buildLife) {
        // For example, if properties .0 and .1 are set and .2 is missing, the result has two
        // entries even if .3 exists; if .0 is missing, the result is an empty array rather than
        // null.
        String[] result = null;

        if (buildLife != null) {
            List<String> resultList = new ArrayList<String>();
            int counter = 0;
            PropertyValue value = buildLife.getPropertyValue("anthill3.baseline.info." + counter);

            while (value != null) {
                resultList.add(value.getValue());
                counter++;

                value = buildLife.getPropertyValue("anthill3.baseline.info." + counter);
            }

            result = new String[resultList.size()];
            resultList.toArray(result);
        }

        return result;
    }
}
