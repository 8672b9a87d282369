/*
 * Persistent settings holding a heartbeat interval in milliseconds and a count of missed
 * heartbeats, both starting at zero. Each setter marks the object dirty before storing the value,
 * and toString lists both values on separate lines.
 */
package com.torrotix.anthill3.domain.singleton.agentmanager;

import com.torrotix.anthill3.domain.singleton.Singleton;

public class AgentManagerSettings extends Singleton {
    private static final long serialVersionUID = 317989802694566438L;

    private long heartbeatIntervalInMilis = 0;
    private int maxMissedHeartbeatCount = 0;
    
    public AgentManagerSettings() {
    }
    
    /**
     * Called with false by the XML marshaller when rebuilding stored settings.
     */
    public AgentManagerSettings(boolean isNew) {
        super(isNew);
    }

    public void setHeartbeatIntervalInMilis(long heartbeatIntervalInMilis) {
        // Marked dirty even when the new value equals the old one.
        setDirty();
        this.heartbeatIntervalInMilis = heartbeatIntervalInMilis;
    }

    public long getHeartbeatIntervalInMilis() {
        return heartbeatIntervalInMilis;
    }

    public void setMaxMissedHeartbeatCount(int maxMissedHeartbeatCount) {
        setDirty();
        this.maxMissedHeartbeatCount = maxMissedHeartbeatCount;
    }

    public int getMaxMissedHeartbeatCount() {
        return maxMissedHeartbeatCount;
    }

    public String toString() {
        String s = "AgentManagerSettings [";
        s += "\n  heartbeatIntervalInMilis: " + heartbeatIntervalInMilis;
        s += "\n  maxMissedHeartbeatCount:  " + maxMissedHeartbeatCount;
        s += "\n]";
        return s;
    }
}
