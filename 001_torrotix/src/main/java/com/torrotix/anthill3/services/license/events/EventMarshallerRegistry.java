package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.LicenseEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of EventMarshaller instances, by code and class.
 */
public class EventMarshallerRegistry {

    /**
     * Add a new marshaller definition.
     * @param m the marshaller to add
     */
    public void register(EventMarshaller m) {
        // The two maps are written one after the other with no lock, so a reader may briefly see
        // the code entry without the class entry. A second marshaller with the same code or class
        // replaces the earlier one in that map only.
        getCodeMap().put(m.getEventCode(), m);
        getClassMap().put(m.getTargetClass(), m);
    }


    /**
     * Retrieve a marshaller by event code.
     * @param code the event code, as encoded in an event packet
     * @return the marshaller associated with this code, or null if not found.
     */
    public EventMarshaller getMarshaller(short code) {
        return getCodeMap().get(code);
    }


    /**
     * Retrieve a marshaller by event class.
     * @param eventClass the event class to be handled
     * @return the marshaller associated with eventClass, or null if not found.
     */
    public EventMarshaller getMarshaller(Class<? extends LicenseEvent> eventClass) {
        return getClassMap().get(eventClass);
    }


    protected void setCodeMap(Map<Short, EventMarshaller> codeMap) {
        this.codeMap = codeMap;
    }
    protected Map<Short, EventMarshaller> getCodeMap() {
        return this.codeMap;
    }
    /**
     * ConcurrentHashMap rejects null keys, so register throws NullPointerException if
     * getTargetClass returns null.
     */
    private Map<Short, EventMarshaller> codeMap = new ConcurrentHashMap<Short, EventMarshaller>();


    protected void setClassMap(Map<Class<? extends LicenseEvent>, EventMarshaller> classMap) {
        this.classMap = classMap;
    }
    protected Map<Class<? extends LicenseEvent>, EventMarshaller> getClassMap() {
        return this.classMap;
    }
    private Map<Class<? extends LicenseEvent>, EventMarshaller> classMap =
        new ConcurrentHashMap<Class<? extends LicenseEvent>, EventMarshaller>();

}
