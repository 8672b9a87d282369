package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.script.stampcontext.StampContextScript;
import com.torrotix.anthill3.step.stamp.StampResolver;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Generates stamp values from a token, optionally using a StampContextScript.
 */
public class NewStampGenerator extends AbstractPersistentDependent {

    private static final long serialVersionUID = -3140064353291810890L;

    /** the simple token value for the Stamp to be generated */
    protected String value = null;
    
    /** the StampContextScript that will be used to generate the Stamp */
    protected Handle contextScriptHandle = null;
    /**
     * Cache for the dereferenced contextScriptHandle. It is transient, so only the handle is
     * serialised, and getContextScript reloads the script on first use.
     */
    private transient StampContextScript contextScript = null;


    /**
     * Getter for the value property
     */
    public String getValue() {
        return value;
    }

    /**
     * Setter for the value property
     */
    public void setValue(String value) {
        // Marks the object dirty only on a real change, so setting the same value leaves it clean.
        if (!ObjectUtil.isEqual(this.value, value)) {
            setDirty();
            this.value = value;
        }
    }

    /**
     * Getter for the contextScript property.
     * 
     * @return the stamp context script
     */
    public StampContextScript getContextScript() {
        if (contextScript == null && contextScriptHandle != null) {
            contextScript = (StampContextScript)contextScriptHandle.dereference();
        }
        
        return contextScript;
    }
    
    
    protected Handle getContextScriptHandle() {
        return contextScriptHandle;
    }

    /**
     * Setter for the contextScript property.
     * 
     * @param contextScript the stamp context script to set
     */
    public void setContextScript(StampContextScript contextScript) {
        // Compares handles, not instances, so passing another instance of the same script keeps
        // the cached one.
        Handle contextScriptHandle = Handle.valueOf(contextScript);
        if (!ObjectUtil.isEqual(this.contextScriptHandle, contextScriptHandle)) {
            setDirty();
            this.contextScript = contextScript;
            this.contextScriptHandle = contextScriptHandle;
        }
    }

    
    /**
     * Generates a new stamp value by resolving the token, using the
     * StampContextScript (if any) as context.
     * 
     * @return Stamp string
     */
    public String generate() {
        String value = getValue();
        StampContextScript contextScript = getContextScript();
        // A token is required. A missing script is allowed, and the resolver then receives a null
        // body and a null language.
        if (value == null) {
            throw new IllegalStateException("No Stamp Token specified for StampStyle.");
        }
        String scriptContent = (contextScript == null ? null : contextScript.getBody());
        String scriptLang = (contextScript == null ? null : contextScript.getLanguage());
        return StampResolver.resolve(value, scriptLang, scriptContent);
    }
    
    
    /**
     * The copy refers to the same context script. Only the token and the script reference are
     * copied.
     */
    public NewStampGenerator duplicate() {
        NewStampGenerator dupe = new NewStampGenerator();
        dupe.setValue(getValue());
        dupe.setContextScript(getContextScript());
        return dupe;
    }
}
