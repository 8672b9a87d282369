package com.torrotix.anthill3.services.license.eventserver;

/**
 * Base of the events license servers broadcast to each other. The source id names the server that
 * sent the event, so a server can ignore its own broadcasts.
 */
public abstract class LicenseEvent {
    private String sourceId;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
