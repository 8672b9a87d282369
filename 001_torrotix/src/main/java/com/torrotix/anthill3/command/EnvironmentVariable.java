/*
 * Holds a name and value pair to pass to a command, with null-safe value equality and hashing over
 * both fields.
 */
package com.torrotix.anthill3.command;

/**
 * An environment variable name and value to pass to a command.
 */
public class EnvironmentVariable {
    private final String name;
    private final String value;

    public EnvironmentVariable(String name, String value) {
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EnvironmentVariable)) {
            return false;
        }
        EnvironmentVariable that = (EnvironmentVariable) o;
        // Two variables are equal only when both name and value match, with null matching null.
        return (name == null ? that.name == null : name.equals(that.name))
            && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, so two nulls hash to 0 and a null name gives just the value's
        // hash.
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
