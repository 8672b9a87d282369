/*
 * Collects streams in the order they are added. getStreams returns the list itself, not a copy, so
 * callers see later additions and can change it.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The streams accurev show streams listed.
 */
public class AccurevStreamHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<AccurevStream> streams = new ArrayList<AccurevStream>();

    public void addStream(AccurevStream stream) {
        streams.add(stream);
    }

    public List<AccurevStream> getStreams() {
        return streams;
    }
}
