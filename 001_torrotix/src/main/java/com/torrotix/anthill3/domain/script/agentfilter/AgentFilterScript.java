/*
 * Holds a persisted script used as an agent filter: a name, description, language, body text and
 * the script group it belongs to. Each setter calls setDirty so the persistence layer sees the
 * change; setLanguage and setScriptGroup skip that when the new value equals the old one. The
 * group is kept as a handle plus a cached object that is dereferenced lazily. delete refuses while
 * the deletable flag is false or while the factory reports active projects or library workflows
 * using the script, and otherwise hands on to the inherited delete.
 */
package com.torrotix.anthill3.domain.script.agentfilter;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.script.Script;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

public class AgentFilterScript extends AbstractPersistent implements Serializable, Script {
    /**
     * UID for Serialization
     */
    private static final long serialVersionUID = -6262477115708003357L;
    
    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    /**
     * Read by isDeletable; when it is false, delete throws before querying any usage.
     */
    private boolean canDelete = true;
    
    /**
     * The handle is what setScriptGroup compares, so two different instances of the same stored
     * group count as equal.
     */
    protected Handle scriptGroupHandle = null;
    /**
     * Cache of the dereferenced group, filled by setScriptGroup or on the first getScriptGroup
     * call.
     */
    private ScriptGroup scriptGroup = null;
    
    // ---------------------------------------------------------------------------------------------
    // Finder and factory methods                                                      
    // ---------------------------------------------------------------------------------------------
    
    /**
     * Public no-argument constructor.
     */
    public AgentFilterScript() {
    }
    
    /**
     * Constructor
     * @param isNew is this object new in the database
     */
    public AgentFilterScript(boolean isNew) {
        super(isNew);
    }

    // ---------------------------------------------------------------------------------------------
    // Property Methods                                                      
    // ---------------------------------------------------------------------------------------------
    
    /**
     * Setter for the name of the property
     * @param name the name to be set
     */
    public void setName(String name) {
        // Unlike setLanguage, this marks the object dirty even when the name is unchanged.
        setDirty();
        this.name = name;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.script.Script#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for the description of the property
     * @param description the description to be set
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
    
    /** 
     * Get the script from this filter.  This method has been deprecated in favor of calling 
     * {@link #getBody()}
     *  
     * @return The script.
     */
    @Deprecated
    public String getScript() {
        return getBody();
    }
    
    /**
     * Set the script of this filter.  This method has been deprecated in favor of 
     * calling {@link #setBody(String)}
     * 
     * @param script The script.
     */
    @Deprecated
    public void setScript(String script) {
        setBody(script);
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.script.Script#getBody()
     */
    public String getBody() {
        return script;
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.script.Script#setBody(java.lang.String)
     */
    public void setBody(String script) {
        setDirty();
        this.script = script;
    }
    
    
    /**
     * @param language The language of the script.
     */
    public void setLanguage(String language) {
        // Comparing first keeps the object clean when the same value is set again, e.g. setting
        // "beanshell" on a script that already uses "beanshell" calls neither setDirty nor the
        // assignment.
        if (!ObjectUtil.isEqual(this.language, language)) {
            setDirty();
            this.language = language;
        }
    }
    
    
    /**
     * @return The language of the script - see {@link #setLanguage(String)}.
     */
    public String getLanguage() {
        return language;
    }
    
    
    public void setScriptGroup(ScriptGroup scriptGroup) {
        // When the handles are equal nothing changes, not even the cached object, so an equal but
        // different instance passed here is not stored.
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }
    
    
    public ScriptGroup getScriptGroup() {
        // Dereferences only when nothing is cached and a handle is set; with no handle it returns
        // null, and once cached the same object is returned without another lookup.
        if (scriptGroup == null && scriptGroupHandle != null) {
            scriptGroup = (ScriptGroup) scriptGroupHandle.dereference();
        }
        return scriptGroup;
    }
    
    
    // ---------------------------------------------------------------------------------------------
    // Auxiliary methods                                                      
    // ---------------------------------------------------------------------------------------------
    
    
    public boolean isDeletable() {
        return canDelete;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    public void delete() throws UnableToDeleteException {
        // The prefix is built first so that both the flag check and the usage check share the same
        // message.
        StringBuilder message = new StringBuilder("This Script ("
                 + this.getName()
                 + ") can not be deleted");
        
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        else {
            try {
                String[] projectNames = AgentFilterScriptFactory.getInstance()
                        .getActiveProjectNamesForAgentFilterScript(this);
                String[] libraryWorkflowNames = AgentFilterScriptFactory.getInstance()
                        .getActiveLibraryWorkflowNamesForAgentFilterScript(this);

                
                // Example: projects A and B and workflow W give "This Script (X) can not be
                // deleted, it is in use by Project(s): A, B, and it is in use by Library
                // Workflows(s): W".
                boolean useByProjects = projectNames.length > 0;
                boolean useByLibWorkflows = libraryWorkflowNames.length > 0;
                
                if (useByProjects) {
                    message.append(", it is in use by Project(s): "); 
                    for (int i = 0; i < projectNames.length; i++) {
                        if (i != 0) {
                            message.append(", ");
                        }
                        message.append(projectNames[i]);
                    }
                }
                if (useByLibWorkflows) {
                    // The leading comma is always added, and "and " only when projects were
                    // listed; with workflows only, the result reads "... can not be deleted, it is
                    // in use by Library Workflows(s): W".
                    message.append(", ");
                    if (useByProjects) {
                        message.append("and ");
                    }
                    message.append("it is in use by Library Workflows(s): "); 
                    for (int i = 0; i < libraryWorkflowNames.length; i++) {
                        if (i != 0) {
                            message.append(", ");
                        }
                        message.append(libraryWorkflowNames[i]);
                    }
                }
                
                if (useByProjects || useByLibWorkflows) {
                    throw new UnableToDeleteException(message.toString());
                }
            }
            catch (PersistenceException e) {
                // A PersistenceException from either lookup is rewrapped, so the script is not
                // deleted and callers handle a single exception type.
                throw new UnableToDeleteException("An Error was encountered while trying to delete "
                        + "this script", e);
            }
        }
        // Reached only when the flag allows deletion and both name lists are empty.
        super.delete();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Null fields appear as the text "null", e.g. "Name: X Description: null Script Language:
        // beanshell Script Body: null".
        String scriptTyper = "Name: " + getName();
        scriptTyper += " Description: " + getDescription();
        scriptTyper += " Script Language: " + getLanguage();
        scriptTyper += " Script Body: " + getBody();
        return scriptTyper;
    }
}
