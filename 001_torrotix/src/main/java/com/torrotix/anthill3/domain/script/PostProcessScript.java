/*
 * Persistent script record holding a name, description, language, body and an owning script group,
 * offered to callers through the Script interface. Setters mark the object dirty so the
 * persistence layer writes it. The language and group setters do so only when the value changes.
 * The group is kept twice: as a handle, which identity checks use, and as an object that is loaded
 * on first request. Before deleting, the record asks PostProcessScriptFactory for active projects
 * and library jobs that use it, and it refuses to delete while either list has entries.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

public class PostProcessScript 
    extends AbstractPersistent 
    implements Serializable, Script {
    ////////////////////////////////
    // Properties
    //

    private static final long serialVersionUID = -6262477115708003357L;
    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    
    /**
     * Nothing in this class reassigns it, so isDeletable returns true and delete() goes on to the
     * usage checks.
     */
    private boolean canDelete = true;
    
    /**
     * Identity of the owning group. setScriptGroup uses it to detect a change, and getScriptGroup
     * loads the group from it when scriptGroup is still null.
     */
    protected Handle scriptGroupHandle = null;
    /**
     * Cached group object; it may stay null while scriptGroupHandle is set, until getScriptGroup
     * dereferences the handle.
     */
    private ScriptGroup scriptGroup = null;


    ////////////////////////////////
    // Constructors
    //

    public PostProcessScript() {
        super();
    }


    public PostProcessScript(boolean isNew) {
        super(isNew);
    }


    ////////////////////////////////
    // Accessors Methods
    //

    public void setName(String name) {
        // Marks dirty even when the new name equals the old one, unlike setLanguage.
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


    @Deprecated
    public String getScript() {
        return getBody();
    }
    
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
        // Marks dirty only when the value differs, so assigning the same language again leaves the
        // object clean.
        if (!ObjectUtil.isEqual(this.language, language)) {
            setDirty();
            this.language = language;
        }
    }


    public String getLanguage() {
        return language;
    }


    public void setScriptGroup(ScriptGroup scriptGroup) {
        // Groups are compared by handle, not by object reference, so passing another instance of
        // the same stored group changes nothing.
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            // On a real change the handle and the cached object are replaced together, so
            // getScriptGroup never returns a group that disagrees with the handle.
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }
    
    
    public ScriptGroup getScriptGroup() {
        // Lazy load: the group is dereferenced once and then reused from the cache.
        if (scriptGroup == null && scriptGroupHandle != null) {
            scriptGroup = (ScriptGroup) scriptGroupHandle.dereference();
        }
        
        return scriptGroup;
    }

    
    public boolean isDeletable() {
        return canDelete;
    }

    
    public String getBodyWithImports(String[] pkgs) {
        String script = getBody();
        
        // A null, empty or whitespace-only body, or a null or empty package list, returns the body
        // unchanged, which may be null. Otherwise the language-specific import text from
        // ScriptEvaluator is put in front of the body.
        if (pkgs != null && pkgs.length > 0 && script != null && script.trim().length() > 0) {
            script = ScriptEvaluator.getImportPackages(getLanguage(), pkgs) + script;
        }

        return script;
    }

    
    public String getBodyWithDefaultImports() {
        String script = getBody();
        
        // Same as getBodyWithImports with a fixed list of two packages, so only the body check can
        // skip the prefix.
        if (script != null && script.trim().length() > 0) {
            String[] pkgs = new String[] {
                "com.torrotix.logic",
                "com.torrotix.command.result.criteria",
            };
            
            script = ScriptEvaluator.getImportPackages(getLanguage(), pkgs) + script;
        }

        return script;
    }

    
    ////////////////////////////////
    // Persistence Methods
    //
    
    public void delete() throws UnableToDeleteException {
        // Both refusal paths share this prefix, e.g. "This Script (Build) can not be deleted".
        StringBuilder message = new StringBuilder("This Script (");
        message.append(getName()).append(") can not be deleted");        
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        
        try {
            String projectNames[] = 
                PostProcessScriptFactory.getInstance().getActiveProjectNamesForPostProcessScript(this);
            String libraryJobConfigNames[] = 
                PostProcessScriptFactory.getInstance().getActiveLibraryJobNamesForPostProcessScript(this);
    
            boolean useByProjects = projectNames.length > 0;
            boolean useByLibJobs = libraryJobConfigNames.length > 0;
            
            // With projects A and B and library job J, the message becomes "... can not be
            // deleted, it is in use by Project(s): A, B, and it is in use by Library Job(s): J".
            if (useByProjects) {
                message.append(", it is in use by Project(s): ");
                for (int i = 0; i < projectNames.length; i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(projectNames[i]);
                }
            }
            
            if (useByLibJobs) {
                message.append(", ");
                // The "and " is added only when a project list was written before the library-job
                // list.
                if (useByProjects) {
                    message.append("and ");    
                }
                message.append("it is in use by Library Job(s): ");
                for (int i = 0; i < libraryJobConfigNames.length; i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(libraryJobConfigNames[i]);
                }
            }
            
            if (useByProjects || useByLibJobs) {
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // A failure in either usage lookup is reported as a refusal to delete, with the cause
            // attached.
            throw new UnableToDeleteException(
                "An Error was encountered while trying to delete this script", e);
        }

        // Reached only when the script is deletable and neither lookup returned a name.
        super.delete();
    }

    
    ////////////////////////////////
    // Utility Methods
    //
    
    public String toString() {
        // Only name, description and body are shown; language and group are left out.
        String scriptTyper = "Name: " + name;
        scriptTyper += " Description: " + description;
        scriptTyper += " Script: " + script;
        return scriptTyper;
    }
    
}
