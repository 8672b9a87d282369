/*
 * Extends the changelog step settings with an end-date script and its language, builds a
 * HarvestGetChangeLogStep from them, and duplicates all settings into a fresh instance. Unlike the
 * other step configs here, its setters call setDirty and assign only when the new value differs,
 * using the null-safe StringUtils.equals to compare.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestGetChangeLogStep;

import org.apache.commons.lang3.StringUtils;

public class HarvestGetChangelogStepConfig extends GetChangelogStepConfig {
	private static final long serialVersionUID = 6970320446428379175L;

	/**
	 * Both stay null until set; null and empty are kept apart here, though the XML import, export
	 * and marshal code skips empty values.
	 */
	private String endDateScript = null;
	private String endDateScriptLanguage = null;
	
    public HarvestGetChangelogStepConfig() {
        super();
    }
    
    protected HarvestGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

	public String getEndDateScriptLanguage() {
		return endDateScriptLanguage;
	}

	public void setEndDateScriptLanguage(String endDateScriptLanguage) {
		// For example, setting the same value twice marks the config dirty only on the first call,
		// and setting null when the field is already null does nothing.
		if (!StringUtils.equals(this.endDateScriptLanguage, endDateScriptLanguage)) {
			setDirty();
			this.endDateScriptLanguage = endDateScriptLanguage;
		}
	}

	public String getEndDateScript() {
		return endDateScript;
	}

	public void setEndDateScript(String endDateScript) {
		if (!StringUtils.equals(this.endDateScript, endDateScript)) {
			setDirty();
			this.endDateScript = endDateScript;
		}
	}

    public Step buildStep() {
        HarvestGetChangeLogStep result = new HarvestGetChangeLogStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;        
    }
    
    public StepConfig duplicate() {
        HarvestGetChangelogStepConfig result = new HarvestGetChangelogStepConfig();
        
        duplicateCommonAttributes(result);
        
        // Inherited start date and status settings are copied through getters, while the two
        // fields declared here are read directly.
        result.setDateScriptLanguage(getDateScriptLanguage());
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setEndDateScript(endDateScript);
        result.setEndDateScriptLanguage(endDateScriptLanguage);
        return result;
    }
}
