/*
 * Holds the language and script for a step that runs a script on an agent. Annotations map the
 * class to a "step-config" element with "language" and "script" children. buildStep turns the
 * config into a RunAgentScriptStep, and duplicate produces an independent copy.
 */
package com.torrotix.anthill3.domain.agentscript;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.agentscript.RunAgentScriptStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name="step-config")
public class RunAgentScriptStepConfig extends StepConfig {
    
    private static final long serialVersionUID = 1L;
    
    @XMLBasicElement(name="language")
    private String language;
    @XMLBasicElement(name="script")
    private String script;

    public RunAgentScriptStepConfig() {
        super(null);
    }

    protected RunAgentScriptStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @param language the language to set
     */
    public void setLanguage(String language) {
        // setDirty runs on every call, even when the value is unchanged.
        setDirty();
        this.language = language;
    }

    /**
     * @param script the script to set
     */
    public void setScript(String script) {
        setDirty();
        this.script = script;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @return the script
     */
    public String getScript() {
        return script;
    }

    public Step buildStep() {
        // The step is handed this config first, and the common step attributes are copied onto it
        // afterward.
        RunAgentScriptStep result = new RunAgentScriptStep(this);
        this.copyCommonStepAttributes(result);
        return result;
    }

    public String getName() {
        String name = super.getName();
        // Falls back to "Run Agent Script" only when no name has been set.
        return name != null ? name : "Run Agent Script";
    }

    public RunAgentScriptStepConfig duplicate() {
        // The copy is built with the public constructor, and the setters below mark it dirty.
        RunAgentScriptStepConfig result = new RunAgentScriptStepConfig();
        this.duplicateCommonAttributes(result);
        result.setLanguage(this.getLanguage());
        result.setScript(this.getScript());
        return result;
    }
}
