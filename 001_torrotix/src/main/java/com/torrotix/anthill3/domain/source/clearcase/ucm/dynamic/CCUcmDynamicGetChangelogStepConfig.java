/*
 * Configures the CCUcmDynamic get-changelog step and adds a ClearQuest regular expression setting
 * to the inherited changelog settings. buildStep passes this config to a new
 * CCUcmDynamicGetChangeLogStep. The changelog start date depends on the current source config:
 * when it is building from a child stream, the window starts now; otherwise the base rule applies.
 * Start and end baseline info come from numbered anthill3.baseline.info properties, read from the
 * start build life and the current build life.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic.CCUcmDynamicGetChangeLogStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CCUcmDynamicGetChangelogStepConfig extends GetChangelogStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Null until set, and written to and read from XML under the cq-reg-ex element.
     */
    private String clearQuestRegEx = null;
    
    public CCUcmDynamicGetChangelogStepConfig() {
        super();
    }
    
    protected CCUcmDynamicGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        CCUcmDynamicGetChangeLogStep result = new CCUcmDynamicGetChangeLogStep(this);

        copyCommonStepAttributes(result);

        return result;
    }

    public String getClearQuestRegEx() {
        return clearQuestRegEx;
    }

    public void setClearQuestRegEx(String clearQuestRegEx) {
        // The null-safe comparison means setDirty runs only on a real change, including a change
        // from null to a string.
        if (!StringUtils.equals(clearQuestRegEx, this.clearQuestRegEx)) {
            setDirty();
            this.clearQuestRegEx = clearQuestRegEx;
        }
    }
    
    /**
     * Returns the current date when building from a child stream;
     * otherwise defers to the base class implementation.
     */
    @Override
    public Date calculateChangeLogStartDate() {
        // The current source config must be a CCUcmDynamicSourceConfig, or this cast throws
        // ClassCastException. A null result passes through to the base rule.
        CCUcmDynamicSourceConfig sourceConfig = 
            (CCUcmDynamicSourceConfig) SourceConfigLookup.getCurrent();
        
        if (sourceConfig != null && sourceConfig.getBuildingFromChildStream()) {
            // A fresh Date makes the changelog window start at the moment of this call.
            return new Date();
        } else {
            return super.calculateChangeLogStartDate();
        }
    }
    
    public String[] calculateStartChangeLogStartBaslineInfo() {
        // When calculateStartBuildLife yields null, the helper returns null rather than an empty
        // array.
        BuildLife startBuildLife = calculateStartBuildLife();
        String[] result = getBaselineInfoForBuildLife(startBuildLife);
        
        return result;
    }
    
    
    public String[] calculateEndChangeLogStartBaslineInfo() {
        // Uses the build life currently in scope, and gives null when there is none.
        return getBaselineInfoForBuildLife(BuildLifeLookup.getCurrent());
    }
    
    /**
     * The returned String[] is indexed from zero and holds the consecutive
     * baseline info properties of the build life, or is null if the build
     * life is null.
     */
    private String[] getBaselineInfoForBuildLife(BuildLife buildLife) {
        String[] result = null;

        if (buildLife != null) {
            List<String>resultList = new ArrayList<String>();
            // Indexes start at zero and must be consecutive. With .0 and .1 set and .2 absent, the
            // loop stops at 2 and returns two entries. If .0 is absent, the result is an empty
            // array even when .1 exists.
            int counter = 0;
    
            PropertyValue value = buildLife.getPropertyValue(
                    "anthill3.baseline.info." + counter);
    
            while (value != null) {
                // Stores the property's string value, so the array holds plain strings in index
                // order.
                resultList.add(value.getValue());
                counter++;
                value = buildLife.getPropertyValue(
                        "anthill3.baseline.info." + counter);
            }
    
            result = new String[resultList.size()];
            resultList.toArray(result);
        }
            
        return result;
    }

    public StepConfig duplicate() {
        CCUcmDynamicGetChangelogStepConfig result = new CCUcmDynamicGetChangelogStepConfig();

        duplicateCommonAttributes(result);

        // After the common attributes, the ClearQuest expression and the inherited start date,
        // status and script settings are each copied through their setters. A setting left out
        // here would leave the duplicate with its default value.
        result.setClearQuestRegEx(getClearQuestRegEx());
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());

        return result;
    }
}
