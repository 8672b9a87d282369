package com.torrotix.anthill3.domain.singleton.im.msn;

import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.singleton.Singleton;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Represents the settings used to connect to an msn server.
 */
public class MsnSettings extends Singleton implements LifecycleStoreRestore {
    /**
     * Constants.
     */
    private static final long serialVersionUID = -3231331735857616170L;

    /**
     * Members.
     */
    private static final Logger log = Logger.getLogger(MsnSettings.class);

    private String name = null;

    private String email = null;

    private String password = null;

    private boolean isUsed = false;


    public MsnSettings() {
    }

    /**
     * The boolean constructor passes isNew to Singleton. unmarshal uses false for instances
     * rebuilt from stored XML.
     */
    public MsnSettings(boolean isNew) {
        super(isNew);
    }

    /**
     * Gets the name. The name of the MsnSettings.
     * @return name the MsnSettings name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param name the MsnSettings name.
     */
    public void setName(String name) {
        // Every setter marks the instance dirty before assigning, even when the value is
        // unchanged, so the change is stored.
        setDirty();

        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        setDirty();

        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        setDirty();

        this.password = password;
    }

    /**
     * Return true if the obj equals this MsnSettings.
     *
     * @param obj the other object to compare to.
     * @return true if the obj equals this MsnSettings.
     */
    public boolean equals(Object obj) {
        boolean result = false;

        // Equality depends only on getId. Instances with a null id are never equal, not even to
        // themselves.
        if (obj instanceof MsnSettings) {
            MsnSettings compare = (MsnSettings) obj;
            if ((getId() != null) && (getId().equals(compare.getId()))) {
                result = true;
            }
        }

        return result;
    }

    public boolean getUsed() {
        return isUsed;
    }

    public void setUsed(boolean isUsed) {
        setDirty();

        this.isUsed = isUsed;
    }

    /**
     * This returns a nice string for serialization/debug.
     * @return a string.
     */
    public String toString() {
        String s = ("MsnSettings" + " [");
        s += ("name: " + String.valueOf(this.name));
        s += (" email: " + String.valueOf(this.email));
        s += (" password: " + (this.password == null ? "null" : "********"));
        s += (" used: " + String.valueOf(this.isUsed));
        s += ("]");

        return s;
    }


    /**
     * This string is sent as distributedEventType in the event that postStore publishes after each
     * store.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "MsnSettingsStored";
    
    
    /**
     * This empty hook is required by LifecycleStoreRestore.
     */
    public void postRestore() {
    }


    /**
     * After a store, this publishes a distributed event announcing the change. Any exception is
     * logged and swallowed, so postStore never throws.
     */
    public void postStore() {
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_STORED);
            Event event = new Event(json);
            
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            log.error("Unable to send event for MsnSettings change.");
        }
    }
    
    
    public void preStore() {
    }
}
