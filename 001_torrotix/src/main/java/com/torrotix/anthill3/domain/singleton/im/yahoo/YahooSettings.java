package com.torrotix.anthill3.domain.singleton.im.yahoo;

import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.singleton.Singleton;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Persisted singleton holding the Yahoo chat connection settings. Each setter marks it dirty, and
 * every completed store broadcasts a distributed event so listeners can pick up the change.
 */
public class YahooSettings
extends Singleton
implements LifecycleStoreRestore {
    // Attributes ----------------------------------------------------
    private static final long serialVersionUID = 317989802694566438L;

    private static final Logger log = Logger.getLogger(YahooSettings.class);

    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "YahooSettingsStored";

    private String name = null;
    private String host = "scs.msg.yahoo.com";
    /**
     * A comma-separated list of ports, kept as one string. It is never parsed or validated in this
     * class.
     */
    private String port = "5050,23,25,80";
    private String userName = null;
    private String password = null;
    private boolean isUsed = false;
    
    // Constructors --------------------------------------------------
    
    /**
     * Constructor for YahooSettings
     */
    public YahooSettings() {
        super();
    }

    /**
     * Constructor for YahooSettings
     * @param isNew
     */
    public YahooSettings(boolean isNew) {
        super(isNew);
    }
    
    // Public --------------------------------------------------------

    /**
     * Get "name"
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set "name"
     * @param name the name to set
     */
    public void setName(String name) {
        // Each setter calls setDirty before assigning, even when the value is unchanged, so any
        // set causes the singleton to be stored again.
        setDirty();
        this.name = name;
    }
    
    /**
     * Get "host"
     * @return the host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Set "host"
     * @param host the host to set
     */
    public void setHost(String host) {
        setDirty();
        this.host = host;
    }

    /**
     * Get "port"
     * @return the port
     */
    public String getPort() {
        return this.port;
    }

    /**
     * Set "port"
     * @param port the port to set
     */
    public void setPort(String port) {
        setDirty();
        this.port = port;
    }

    
    /**
     * Get "userName"
     * @return the userName
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Set "userName"
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        setDirty();
        this.userName = userName;
    }

    /**
     * Get "password"
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Set "password"
     * @param password the password to set
     */
    public void setPassword(String password) {
        setDirty();
        this.password = password;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     * 
     * @param o
     */
    public boolean equals(Object o) {
        boolean result = false;
        
        if (o instanceof YahooSettings) {
            YahooSettings compare = (YahooSettings) o;
            
            // Equality rests on the persistent id alone. An instance whose id is null equals no
            // object, not even itself.
            if (getId() != null && getId().equals(compare.getId())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Get "used"
     * @return the used flag
     */
    public boolean getUsed() {
        return this.isUsed;
    }

    /**
     * Set "used"
     * @param used the isUsed to set
     */
    public void setUsed(boolean used) {
        setDirty();
        this.isUsed = used;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String s = "YahooSettings [";
        
        s += "name: " + String.valueOf(this.name);
        s += " host: " + String.valueOf(this.host);
        s += " port: " + String.valueOf(this.port);
        s += " userName: " + String.valueOf(this.userName);
        // The password is masked so the string can go into logs.
        s += " password: ****";
        s += " used: " + String.valueOf(this.isUsed);
        s += "]";
        
        return s;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    public void postRestore() {
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postStore()
     */
    public void postStore() {
        // Sends a YahooSettingsStored event after the store completes. Any failure is only logged
        // and swallowed, so a store never fails because the event could not be sent.
        try {
            JSONObject json = new JSONObject();
            // These two keys are what mark the payload as a distributed event of the stored type.
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_STORED);
            
            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            log.error("Unable to send event for YahooSettings change.");
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#preStore()
     */
    public void preStore() {
    }
}
