/*
 * Compares an event value, read as text through Event.getString, with a fixed string, so a number
 * 5 in the event matches the value "5".
 */
package com.torrotix.commons.services.event.criteria;

import java.io.Serializable;

import com.torrotix.commons.services.event.Event;

/**
 * Met when the event's named value, as text, equals the given value.
 */
public class FieldEqualsCriteria implements Criteria, Serializable {

    private static final long serialVersionUID = 1L;

    private final String field;
    private final String value;

    public FieldEqualsCriteria(String field, String value) {
        if (field == null) {
            throw new NullPointerException("field");
        }
        this.field = field;
        this.value = value;
    }

    public boolean matches(Event event) {
        String actual = event.getString(field);
        // A null value matches only an event that lacks the field or holds null there; a value "a"
        // never matches a missing field.
        return value == null ? actual == null : value.equals(actual);
    }

    @Override
    public String toString() {
        return field + " == " + value;
    }
}
