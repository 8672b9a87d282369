/*
 * Holds a stamp-context script as a persistent object with a name, description, language and body,
 * and it belongs to a script group. Each setter compares the new value with the current one
 * through ObjectUtil.isEqual. It calls setDirty only when the value differs, so setting the same
 * value again leaves the object unchanged. The script group is held both as a Handle and as a
 * cached reference: setScriptGroup stores both, and getScriptGroup fills the cache from the handle
 * on first use. delete refuses when isDeletable is false and otherwise passes to the persistent
 * base class.
 */
package com.torrotix.anthill3.domain.script.stampcontext;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.script.Script;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

public class StampContextScript extends AbstractPersistent implements Serializable, Script {

    private static final long serialVersionUID = -6262477115708003357L;
    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    /**
     * canDelete starts as true, and isDeletable reports it directly.
     */
    private boolean canDelete = true;

    protected Handle scriptGroupHandle = null;
    private ScriptGroup scriptGroup = null;

    public StampContextScript() {
        super();
    }

    public StampContextScript(boolean isNew) {
        super(isNew);
    }

    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }


    public String getDescription() {
        return description;
    }

    public String getBody() {
        return script;
    }

    public void setBody(String script) {
        if (!ObjectUtil.isEqual(this.script, script)) {
            setDirty();
            this.script = script;
        }
    }

    public void setLanguage(String language) {
        if (!ObjectUtil.isEqual(this.language, language)) {
            setDirty();
            this.language = language;
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setScriptGroup(ScriptGroup scriptGroup) {
        // The comparison uses the handle derived from the group, not the group object itself. The
        // cached group is replaced only when that handle differs.
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }

    public ScriptGroup getScriptGroup() {
        // Loads the group lazily: when only the handle is known, as after a restore, the first
        // call dereferences it and caches the result. A null handle yields null.
        if (scriptGroup == null && scriptGroupHandle != null) {
            scriptGroup = (ScriptGroup) scriptGroupHandle.dereference();
        }
        
        return scriptGroup;
    }
    
    public boolean isDeletable() {
        return canDelete;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#delete()
     */
    public void delete() throws UnableToDeleteException {
        // The message is built before the check but is used only when deletion is refused.
        StringBuilder message = new StringBuilder("This Script (");
        message.append(getName()).append(") can not be deleted");
        
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        
        super.delete();
    }
    
    public String toString() {
        // The fields are read directly, so a null value prints as the text null.
        String scriptTyper = "Name: " + name;
        scriptTyper += " Description: " + description;
        scriptTyper += " Script: " + script;
        return scriptTyper;
    }
}
