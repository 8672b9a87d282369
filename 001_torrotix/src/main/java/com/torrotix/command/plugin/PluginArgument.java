/*
 * Immutable pair of a non-null type and a possibly null value. Equality and hash use both,
 * null-safe on the value.
 */
package com.torrotix.command.plugin;

import java.io.Serializable;

/**
 * An argument (or environment value) of a plugin's command: a value and how it is used.
 */
public class PluginArgument implements Serializable {

    private static final long serialVersionUID = -4316734301275946619L;

    private final PluginArgumentType type;
    private final String value;

    public PluginArgument(PluginArgumentType type, String value) {
        if (type == null) {
            throw new IllegalArgumentException("The argument type must be non-null");
        }
        this.type = type;
        this.value = value;
    }

    public PluginArgumentType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof PluginArgument) {
            PluginArgument other = (PluginArgument) obj;
            // Types are compared by identity, which is enough for enum constants.
            result = type == other.type
                && (value == null ? other.value == null : value.equals(other.value));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Type hash times 31 plus the value's hash, 0 for a null value, so equal arguments hash
        // alike.
        return type.hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        // For example FILE:bin/run.sh; a null value prints as null.
        return type + ":" + value;
    }
}
