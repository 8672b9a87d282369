package com.torrotix.commons.services.event;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An event: a set of named values. The value of "event_type_name" is the event's type, which
 * selects the listeners it goes to.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String EVENT_TYPE_NAME = "event_type_name";

    private final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    /**
     * An event with the values of the JSON object (JSON null becomes null).
     */
    public Event(JSONObject json) {
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            Object value = json.opt(key);
            properties.put(key, JSONObject.NULL.equals(value) ? null : value);
        }
    }

    public String getEventType() {
        return getString(EVENT_TYPE_NAME);
    }

    public Object get(String name) {
        return properties.get(name);
    }

    /**
     * The value as text; null if absent.
     */
    public String getString(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * The value as a Long (numbers and numeric text); null if absent.
     */
    public Long getLong(String name) {
        Object value = properties.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        return Long.valueOf(value.toString().trim());
    }

    /**
     * All the values by name, in the order they were given.
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * The event as a JSON object.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                result.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
        }
        catch (JSONException e) {
            throw new IllegalStateException("Unable to convert event to JSON", e);
        }
        return result;
    }

    @Override
    public String toString() {
        return "Event" + properties;
    }
}
