/*
 * Represents a step pre-condition script: a named, persistent script with a description, language
 * and body that belongs to a script group. Constant handles with ids 0 to 5 address a fixed set of
 * pre-conditions without loading them. The name, description and body setters mark the object
 * dirty on every call. The language and script group setters do so only when the value changes.
 * The group is held as a handle and dereferenced lazily. delete first checks the deletable flag,
 * then asks StepPreConditionScriptFactory which active projects use this script, and refuses while
 * any do.
 */
package com.torrotix.anthill3.domain.script.step;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

public class StepPreConditionScript extends AbstractPersistent implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final Long NEVER_ID = 0L;
    public static final Long ALL_PRIOR_SUCCESS_ID = 1L;
    public static final Long PRIOR_SUCCESS_ID = 2L;
    public static final Long ANY_PRIOR_FAILURE_ID = 3L;
    public static final Long ALWAYS_ID = 4L;
    public static final Long PRIOR_FAILURE_ID = 5L;
    
    /**
     * These handles are built straight from the ids, without a restore.
     * StepPreConditionScriptFactory.restoreDefaultHandle returns ALL_PRIOR_SUCCESS.
     */
    public static final Handle NEVER = new Handle(StepPreConditionScript.class, NEVER_ID);
    public static final Handle ALL_PRIOR_SUCCESS = new Handle(StepPreConditionScript.class, ALL_PRIOR_SUCCESS_ID);
    public static final Handle PRIOR_SUCCESS = new Handle(StepPreConditionScript.class, PRIOR_SUCCESS_ID);
    public static final Handle ANY_PRIOR_FAILURE = new Handle(StepPreConditionScript.class, ANY_PRIOR_FAILURE_ID);
    public static final Handle ALWAYS = new Handle(StepPreConditionScript.class, ALWAYS_ID);
    public static final Handle PRIOR_FAILURE = new Handle(StepPreConditionScript.class, PRIOR_FAILURE_ID);
    
    public static final String[] SCRIPT_PACKAGE_IMPORTS = new String[] {
        "com.torrotix.anthill3.domain.jobtrace",
        "com.torrotix.anthill3.domain.script.job",
        "com.torrotix.anthill3.domain.script.step",
        "com.torrotix.anthill3.runtime.scripting.helpers",
        "com.torrotix.anthill3.services.jobs",
        "com.torrotix.logic"
    };

    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    private boolean canDelete = true;

    protected Handle scriptGroupHandle = null;
    private ScriptGroup scriptGroup = null;

    public StepPreConditionScript() {
        super();
    }

    /**
     * Package-private, so outside this package new instances come only from the public no-argument
     * constructor. The importer in this package calls it with true.
     */
    StepPreConditionScript(boolean isNew) {
        super(isNew);
    }

    public void setName(String name) {
        // Unlike setLanguage, there is no equality check here: setting the same name again still
        // marks the object dirty.
        setDirty();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }


    public String getDescription() {
        return description;
    }

    public String getBody() {
        return script;
    }

    public void setBody(String script) {
        setDirty();
        this.script = script;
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
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }

    public ScriptGroup getScriptGroup() {
        // The first access after a restore loads the group from the handle and caches it. A null
        // handle yields null.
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
        // This is the shared prefix for the refusal messages, and the in-use branch appends the
        // project names to it.
        StringBuilder message = new StringBuilder("This Script (");
        message.append(getName()).append(") can not be deleted");
        
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }

        try {
            // check for its use in projects
            StepPreConditionScriptFactory stepPreConditionScriptFactory = StepPreConditionScriptFactory.getInstance();
            final String[] projectNames =
                stepPreConditionScriptFactory.getActiveProjectNamesForStepPreConditionScript(this);
            // Every project name is appended, separated by commas. For example, projects [P1, P2]
            // give "This Script (x) can not be deleted, it is in use by project(s): P1, P2".
            if (projectNames.length > 0) {
                message.append(", it is in use by project(s): ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ").append(projectNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }
        } catch (PersistenceException ex) {
            // A failed usage lookup also blocks deletion and keeps the cause, rather than deleting
            // without the check.
            throw new UnableToDeleteException("An Error was encountered while trying to delete this script", ex);
        }

        // Reached only when the flag allows deletion and no active project is reported. A script
        // with no id yet gets an empty list from the factory and passes.
        super.delete();
    }
    
    public String toString() {
        String scriptTyper = "Name: " + name;
        scriptTyper += " Description: " + description;
        scriptTyper += " Script: " + script;
        return scriptTyper;
    }
}
