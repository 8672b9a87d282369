/*
 * Holds the host, port, domain, account and usage flag for connecting to a Jabber (XMPP) server as
 * a persisted singleton. Each setter calls setDirty before assigning, so every change goes through
 * the base class's change marking. Equality rests only on the inherited id. After a store,
 * postStore sends a distributed event of type XMPPSettingsStored through the distributed event
 * service, while the restore and pre-store hooks do nothing.
 */
package com.torrotix.anthill3.domain.singleton.im.jabber;

import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.singleton.Singleton;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Represents the settings used to connect to an jabber server.
 */
public class JabberSettings extends Singleton implements LifecycleStoreRestore {
    /**
     * Constants.
     */
    private static final long serialVersionUID = 317989802694566438L;

    /**
     * Members.
     */
    private static final Logger log = Logger.getLogger(JabberSettings.class);

    private String name = null;

    /**
     * These defaults, host jabber.org and port 5222, apply to a fresh instance until a setter or
     * the XML unmarshaller replaces them.
     */
    private String host = "jabber.org";

    private int port = 5222;

    private String domain = null;

    private String userName = null;

    private String password = null;

    /**
     * This flag is written as the used element and stays false until setUsed or unmarshalling sets
     * it.
     */
    private boolean isUsed = false;


    public JabberSettings() {
    }

    /**
     * Passes isNew to the base class; the unmarshaller passes false when it rebuilds an instance
     * from XML.
     */
    public JabberSettings(boolean isNew) {
        super(isNew);
    }

    /**
     * Gets the name. The name of the JabberSettings.
     * @return name the JabberSettings name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param name the JabberSettings name.
     */
    public void setName(String name) {
        setDirty();

        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        setDirty();

        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        setDirty();

        this.port = port;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        setDirty();

        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        setDirty();

        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        setDirty();

        this.password = password;
    }

    /**
     * Return true if the obj equals this JabberSettings.
     *
     * @param obj the other object to compare to.
     * @return true if the obj equals this JabberSettings.
     */
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof JabberSettings) {
            JabberSettings compare = (JabberSettings) obj;
            // Two settings are equal only when this id is non-null and equals the other's id, so
            // with a null id the result is false even when obj is this same instance.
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
        String s = ("JabberSettings" + " [");
        s += ("name: " + String.valueOf(this.name));
        s += (" host: " + String.valueOf(this.host));
        s += (" port: " + String.valueOf(this.port));
        s += (" userName: " + String.valueOf(this.userName));
        // The password is never printed: it shows as null when unset and as eight asterisks
        // otherwise, so "secret" gives ********.
        s += (" password: " + (this.password == null ? "null" : "********"));
        s += (" used: " + String.valueOf(this.isUsed));
        s += ("]");
        
        return s;
    }


    /**
     * This value is carried in the distributedEventType field of the event that postStore sends.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "XMPPSettingsStored";
    
    
    public void postRestore() {
    }


    /**
     * Builds a JSON payload with event_type_name DistributedEvent and distributedEventType
     * XMPPSettingsStored, wraps it in an Event and sends it through the distributed event service.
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
            // Any exception from building or sending is logged without its cause and not rethrown,
            // so a failed notification does not propagate out of postStore.
            log.error("Unable to send event for JabberSettings change.");
        }
    }
    
    
    public void preStore() {
    }
}
