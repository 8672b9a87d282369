/*
 * Step configuration holding a script body and its language. buildStep turns it into a
 * RunScriptStep, and duplicate copies it into a new config. The setters mark the config dirty only
 * when the value changes.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.script.RunScriptStep;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class RunScriptStepConfig extends StepConfig {
    
    private static final long serialVersionUID = 2L;
    
    /**
     * Package-private so RunScriptStepConfigXMLMarshaller can assign it directly during unmarshal;
     * configs built in code start as "beanshell".
     */
    String language = "beanshell";
    private String script = null;

    ///////////////////////////////////
    // Construction
    //
    
    /**
     * No-arg constructor
     */
    public RunScriptStepConfig() {
        super(null);
    }

    
    protected RunScriptStepConfig(boolean isNew) {
        super(isNew);
    }


    ///////////////////////////////////
    // Data Access
    //

    public void setScript(String script) {
        if (!ObjectUtils.equals(this.script, script)) {
            setDirty();
            this.script = script;
        }
    }


    public String getScript() {
        return script;
    }

    
    public void setLanguage(String language) {
        if (!ObjectUtils.equals(this.language, language)) {
            setDirty();
            this.language = language;
        }
    }


    public String getLanguage() {
        return language;
    }


    public Step buildStep() {
        RunScriptStep result = new RunScriptStep(this);
        
        // Shared step attributes are copied onto the built step after it is created from this
        // config.
        copyCommonStepAttributes(result);
        
        return result;
    }


    public String getName() {
        // Falls back to "Run Script" when no name is set or the name is empty.
        return StringUtils.defaultIfEmpty(super.getName(), "Run Script");
    }


    public StepConfig duplicate() {
        // Uses the no-arg constructor, copies the shared step attributes, then copies script and
        // language through the setters.
        RunScriptStepConfig result = new RunScriptStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setScript(getScript());
        result.setLanguage(getLanguage());
        return result;
    }
}
