/*
 * Immutable pair: both fields are final and set only by the constructor. toString gives name=value
 * and prints "null" for a null part, e.g. a=null.
 */
package com.torrotix.devilfish.services.var;

import java.io.Serializable;

/**
 * A variable name and its value.
 */
public class Variable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String value;

    public Variable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
