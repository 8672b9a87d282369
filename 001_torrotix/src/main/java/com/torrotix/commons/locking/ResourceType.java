/*
 * Wraps a name string as a serializable resource kind whose equality, hash and string form all
 * come from that name, so two instances built from the same name match as keys in hash-based maps.
 */
package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * The kind of a {@link Resource}. Types are equal when their names are equal.
 */
public class ResourceType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public ResourceType(String name) {
        // Rejecting null here lets equals and hashCode use name without null checks.
        if (name == null) {
            throw new IllegalArgumentException("A resource type needs a name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ResourceType && ((ResourceType) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
