/*
 * Matches the current value of a property, fetched by key through PropertyLookup, against a list
 * of literal values or regular expressions. The object passed to matches is ignored. Negated forms
 * wrap a positive criteria in Logic.not, and the existence checks go to PropertyExistsCriteria.
 * Each evaluation appends a readable line to any earlier result message.
 */
package com.torrotix.anthill3.domain.script.job;

import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.logic.Criteria;
import com.torrotix.logic.Logic;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * This criteria is used to match the value of a property.
 */
public class Property extends Criteria {
    private final String key;
    private final String[] values;
    private final boolean isPattern;
    
    
    public static Criteria is(String propName, String value) {
        return in(propName, value);
    }
    
    public static Criteria not(String propName, String value) {
        return notIn(propName, value);
    }
    
    public static Criteria in(String propName, String... values) {
        return new Property(propName, false, values);
    }
    
    public static Criteria notIn(String propName, String... values) {
        return Logic.not(in(propName, values));
    }
    
    public static Criteria like(String propName, String value) {
        return like(propName, new String[] {value});
    }
    
    /**
     * Each value is a regular expression that must match the whole property value through
     * Pattern.matches, so "1\\..*" matches "1.4" but "1" does not.
     */
    public static Criteria like(String propName, String... values) {
        return new Property(propName, true, values);
    }
    
    public static Criteria notLike(String propName, String value) {
        return notLike(propName, new String[] {value});
    }
    
    public static Criteria notLike(String propName, String... values) {
        return Logic.not(like(propName, values));
    }
    
    public static Criteria exists(String propName) {
        return new PropertyExistsCriteria(propName);
    }
    
    public static Criteria notExists(String propName) {
        return Logic.not(new PropertyExistsCriteria(propName));
    }
    
    
    public Property(String key, String[] values, boolean isPattern) {
        this.key = key;
        // The array is cloned so later changes to the caller's array do not alter this criteria.
        this.values = values == null ? null : values.clone();
        this.isPattern = isPattern;
    }
    
    public Property(String key, boolean isPattern, String... values) {
        this.key = key;
        this.values = values == null ? null : values.clone();
        this.isPattern = isPattern;
    }
    
    /**
     * @see com.torrotix.logic.Criteria#matches(java.lang.Object)
     */
    @Override
    public boolean matches(Object object) throws IOException {
        boolean result = false;
        
        // A null value means the property is unset; result then stays false and the message reads
        // "Property key was not in {}".
        String value = PropertyLookup.getValue(key);
        
        StringBuilder messagebuffer = new StringBuilder();
        if (getResultMessage() != null) {
            messagebuffer.append(getResultMessage()).append("\n");
        }
        // Marks where this evaluation's text begins, so the header can be inserted after any
        // earlier message once the outcome is known.
        int headerIndex = messagebuffer.length();
        
        if (value != null) {
            if (values == null || values.length == 0) {
                return false;
            }
            else {
                // Writes each listed value into the message, separated by ", ", and sets result
                // once any value matches. For values {"a", "b"} and a property value of "b", the
                // message reads "Property key was in {a, b}".
                for (int i = 0; i < values.length; i++) {
                    messagebuffer.append(String.valueOf(values[i]));
                    if ( i < values.length - 1 ) {
                        messagebuffer.append(", ");
                    }

                    if (isPattern) {
                        for (int v = 0; v < values.length; v++) {
                            boolean matches = Pattern.matches(values[v], value);
                            if (matches) {
                                result = true;
                                break;
                            }
                        }
                    }
                    else {
                        for (int v = 0; v < values.length; v++) {
                            boolean matches = value.equals(values[v]);
                            if (matches) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // The header goes in front of the value list only now, because result is final only after
        // the loop.
        messagebuffer.insert(headerIndex, "Property " + key  + " was" 
                + (result ? "" : " not") + " in {");
        messagebuffer.append("}");
        
        setResultMessage(messagebuffer.toString());
        
        return result;
    }
}
