/*
 * Holds the name of one stream listed by accurev show streams. The name is final and set only by
 * the constructor.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import java.io.Serializable;

/**
 * A stream listed by accurev show streams.
 */
public class AccurevStream implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public AccurevStream(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
