/*
 * Holds the script metadata for a scripted stamping strategy and builds strategy instances bound
 * to it. createStampingStrategy gives the new ScriptedStampingStrategy this template and a Handle
 * to it. The strategy then reads its script through the template instead of holding its own copy,
 * so a later setScriptMetaData call is seen by strategies that still hold this object.
 */
package com.torrotix.anthill3.domain.stamp.scripted;

import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.stamp.StampingStrategy;
import com.torrotix.anthill3.domain.stamp.StampingStrategyTemplate;
import com.torrotix.scripting.ScriptMetaData;

/**
 * ScriptedStampingStrategyTemplate represents a stamping strategy that a script determines how to stamp. 
 */
public class ScriptedStampingStrategyTemplate extends StampingStrategyTemplate {
    
    private static final long serialVersionUID = 5618027409096745491L;
    /**
     * Null until setScriptMetaData is called, and getScriptMetaData returns null until then.
     */
    private ScriptMetaData script = null;
    
    /**
     * Constructor
     */
    public ScriptedStampingStrategyTemplate() {
        super();
    }

    /**
     * Constructor
     * @param name
     */
    public ScriptedStampingStrategyTemplate(String name) {
        super(name);
    }
    
    
    /**
     * @param isNew
     */
    public ScriptedStampingStrategyTemplate(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * @param script
     */
    public void setScriptMetaData(ScriptMetaData script) {
        // Marks the template dirty on every call, even when the same script is passed again.
        setDirty();
        this.script = script;
    }
    
    
    /**
     * @return The ScriptMetaData script
     */
    public ScriptMetaData getScriptMetaData() {
        return script;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.stamp.StampingStrategyTemplate#createStampingStrategy
     */
    @Override
    public StampingStrategy createStampingStrategy(Project project, String name) {
        // The new strategy keeps this template and a Handle built from it.
        final ScriptedStampingStrategy result = new ScriptedStampingStrategy(project, this, name);
 
        return result;
    }
}
