/*
 * Defines the Mercurial changelog step configuration. buildStep creates a
 * MercurialGetChangeLogStep bound to this config and adds the common step attributes. duplicate
 * copies the common attributes and then, one by one, the changelog start settings inherited from
 * GetChangelogStepConfig: start date, start status, their scripts and the two script languages.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.mercurial.MercurialGetChangeLogStep;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config")
public class MercurialGetChangelogStepConfig
    extends GetChangelogStepConfig {

    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public MercurialGetChangelogStepConfig() {
    }

    /**
     * Constructor
     */
    protected MercurialGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        MercurialGetChangeLogStep result = new MercurialGetChangeLogStep(this);
        // The step gets the shared attributes here. Changelog-specific values stay reachable
        // through the config passed to its constructor.
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        MercurialGetChangelogStepConfig result = new MercurialGetChangelogStepConfig();
        duplicateCommonAttributes(result);
        
        // The start date and start status values and scripts are copied explicitly, in addition to
        // the common attributes. A new changelog setting added to the parent class must be copied
        // here too, or duplicates will lose it.
        result.setStartDate(this.getStartDate());
        result.setStartDateScript(this.getStartDateScript());
        result.setStartStatus(this.getStartStatus());
        result.setStartStatusScript(this.getStartStatusScript());
        
        // The script languages are copied separately from the scripts, so a duplicate keeps both
        // each script and the language it is read in.
        result.setStatusScriptLanguage(this.getStatusScriptLanguage());
        result.setDateScriptLanguage(this.getDateScriptLanguage());

        return result;
    }
 
    
}
