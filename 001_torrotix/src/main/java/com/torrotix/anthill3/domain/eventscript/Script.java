package com.torrotix.anthill3.domain.eventscript;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * The user configured script that is used for event scripting
 */
public class Script 
    extends AbstractPersistent
    implements Serializable, com.torrotix.anthill3.domain.script.Script, LifecycleStoreRestore { 
    
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -6262477115708003357L;
    
    private static final Logger log = Logger.getLogger(Script.class);
    
    /**
     * Sent as distributedEventType by postStore.
     */
    public final static String DISTRIBUTED_EVENT_TYPE_STORED = "EventScriptStored";
    
    /**
     * The name of the script.
     */
    private String name = null;
    
    /**
     * The description of the script.
     */
    private String description = null;
    
    /**
     * The language the script is written in.
     */
    private String language = "beanshell";
    
    /**
     * The body of the script, written in the given language.
     */
    private String script = null;
    
    /**
     * The script group this script belongs to.
     */
    protected Handle scriptGroupHandle = null;

    /**
     * Cache of the script group.
     */
    private ScriptGroup scriptGroup = null;
    
    /**
     * Constructor.
     */
    public Script() {
    }
    
    /**
     * @param isNew If the object represent a persistent object.
     */
    public Script(boolean isNew) {
        super(isNew);
    }

    /**
     * Sets the name of the script.
     * 
     * @param name The name to set.
     */
    public void setName(String name) {
        // Marks the script dirty on every call, even when the value is unchanged. The same holds
        // for the other simple setters.
        setDirty();
        this.name = name;
    }
    
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the description of the script.
     * 
     * @param description The description to set.
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * @return Returns the language.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the language of the script.
     * 
     * @param language The language to set.
     */
    public void setLanguage(String language) {
        setDirty();
        this.language = language;
    }

    /**
     * @return Returns the script.
     * @deprecated Use getBody()
     */
    @Deprecated
    public String getScript() {
        return getBody();
    }

    /**
     * Sets the script.
     * 
     * @param script The script body to set.
     * @deprecated Use setBody()
     */
    @Deprecated
    public void setScript(String script) {
        // Goes through setBody so the deprecated path also marks the script dirty.
        setBody(script);
    }

    /**
     * @return Returns the script.
     */
    public String getBody() {
        return script;
    }

    /**
     * Sets the script.
     * 
     * @param script The script body to set.
     */
    public void setBody(String script) {
        setDirty();
        this.script = script;
    }

    /**
     * Sets the script group this script belongs to.
     * 
     * @param scriptGroup The script group.
     */
    public void setScriptGroup(ScriptGroup scriptGroup) {
        // Compares handles rather than objects, so passing a group with the same persisted
        // identity leaves the script clean and keeps the cached group. The handle and the cache
        // are always replaced together, so getScriptGroup never returns a group that differs from
        // the stored handle.
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }

    /**
     * The ScriptGroup that this Script belongs to.
     */
    public ScriptGroup getScriptGroup() {
        // Loads the group from its handle on first use and keeps it. Later calls return the cached
        // object until setScriptGroup replaces it.
        if (scriptGroup == null && scriptGroupHandle != null) {
            scriptGroup = (ScriptGroup) scriptGroupHandle.dereference();
        }
        return scriptGroup;
    }
    
    /**
     * Deletes the script.
     * @exception UnableToDeleteException The script is in use by active projects or could not be checked.
     */
    public void delete() throws UnableToDeleteException {
        try {
            // Checks for referencing active projects before super.delete, so a refused delete
            // removes nothing. With projects A and B the message reads "in use by projects - A,
            // B".
            String[] projectNames = ScriptFactory.getInstance().getActiveProjectNamesForEventScript(this);
            if (projectNames.length > 0) {
                StringBuilder message = new StringBuilder("in use by projects - ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }

                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // Wraps a failed lookup so callers see one exception type. The delete is abandoned,
            // not attempted.
            throw new UnableToDeleteException(e.getMessage(), e);
        }

        super.delete();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String scriptTyper = "Name: " + name;
        scriptTyper += " Description: " + description;
        scriptTyper += " Language: " + language;
        scriptTyper += " Script: " + script;
        
        return scriptTyper;
    }
    
    @Override
    public void postRestore() {
        // Nothing to do.
    }

    @Override
    public void postStore() {
        try{
            // After each store, broadcasts the script id as a distributed event. Any exception
            // here is only logged, so a failed broadcast never fails or undoes the store.
            JSONObject message = new JSONObject();
            message.put("event_type_name", "DistributedEvent");
            message.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_STORED);
            message.put("scriptId", getId());
            
            Event distributedEvent = new Event(message);
    
            EventService clientEventService = DistributedEventServiceFactory.getEventService();
            clientEventService.sendEvent(distributedEvent);
        }
        catch (Exception e) {
            log.error("Unable to send event for Dependency change.");
        }
    }

    @Override
    public void preStore() {
        // Nothing to do.
    }
}
