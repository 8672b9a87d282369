/*
 * Persistent domain object holding a named script body, its language and its script group, used as
 * a job pre-condition. setName, setDescription and setBody always call setDirty, while setLanguage
 * and setScriptGroup call it only when the value differs. The script group is stored as a handle
 * and resolved lazily on first access. delete refuses when the object is not deletable or when
 * JobPreConditionScriptFactory reports active projects using it, and only otherwise hands off to
 * the inherited delete.
 */
package com.torrotix.anthill3.domain.script.job;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

/**
 * A script used as a pre-condition of a job
 */
public class JobPreConditionScript extends AbstractPersistent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    /**
     * Read by isDeletable; when false, delete throws without looking up projects.
     */
    private boolean canDelete = true;

    /**
     * The handle is the stored reference, and scriptGroup is a cache that getScriptGroup fills
     * from it.
     */
    protected Handle scriptGroupHandle = null;
    private ScriptGroup scriptGroup = null;

    /**
     * Default constructor
     */
    public JobPreConditionScript() {
    }

    /**
     * Constructor
     */
    public JobPreConditionScript(boolean isNew) {
        super(isNew);
    }

    /**
     * Set the name
     * 
     * @param name the name
     */
    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    /**
     * Get the name
     * 
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the description
     * 
     * @param description the description
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * Get the description
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the script
     * 
     * @return the script
     */
    @Deprecated
    public String getScript() {
        // Deprecated alias of getBody; the same field backs both.
        return getBody();
    }

    /**
     * Set the script
     * 
     * @param script the script
     */
    @Deprecated
    public void setScript(String script) {
        setBody(script);
    }
    
    
    public String getBody() {
        return script;
    }
    
    
    public void setBody(String script) {
        setDirty();
        this.script = script;
    }

    public void setLanguage(String language) {
        // Only a change of value marks the object dirty, so setting the same language again does
        // not mark it.
        if (!ObjectUtil.isEqual(this.language, language)) {
            setDirty();
            this.language = language;
        }
    }
    
    public String getLanguage() {
        return language;
    }
    
    public void setScriptGroup(ScriptGroup scriptGroup) {
        // Handles are compared rather than instances: when the handles are equal, neither the
        // handle nor the cached group is replaced.
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }

    public ScriptGroup getScriptGroup() {
        // Dereferences only once and caches the result; a null handle yields null.
        if (scriptGroup == null && scriptGroupHandle != null) {
            scriptGroup = (ScriptGroup) scriptGroupHandle.dereference();
        }
        return scriptGroup;
    }
    
    public boolean isDeletable() {
        return canDelete;
    }

    /**
     * Delete this Object out of the persistent store
     * 
     * @throws UnableToDeleteException
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // The base message serves both the not-deletable case and the in-use case, which appends
        // the project names.
        StringBuilder message = new StringBuilder("This Script (" + String.valueOf(getName()) + ")"
                + " can not be deleted");

        if (isDeletable()) {
            // See if this script is in use by any active project
            try {
                String[] projectNames = JobPreConditionScriptFactory.getInstance()
                        .getActiveProjectNamesForJobPreConditionScript(this);

                // E.g. names A and B give "This Script (x) can not be deleted, it is in use by
                // project(s): A, B".
                if (projectNames.length > 0) {
                    message.append(", it is in use by project(s): ");
                    message.append(projectNames[0]);
                    for (int i = 1; i < projectNames.length; i++) {
                        message.append(", ");
                        message.append(projectNames[i]);
                    }
                    throw new UnableToDeleteException(message.toString());
                }
            }
            catch (PersistenceException e) {
                // A failed lookup also blocks deletion, wrapped with the original cause.
                throw new UnableToDeleteException(
                        "An Error was encountered while trying to delete this script", e);
            }
        }
        else {
            throw new UnableToDeleteException(message.toString());
        }

        // Reached only when the script is deletable and no active project uses it.
        super.delete();
    }

    @Override
    public String toString() {
        // Language and script group are left out of the text; null fields print as "null".
        String scriptTyper = "Name: " + String.valueOf(name);
        scriptTyper += " Description: " + String.valueOf(description);
        scriptTyper += " Script: " + String.valueOf(script);
        return scriptTyper;
    }
}
