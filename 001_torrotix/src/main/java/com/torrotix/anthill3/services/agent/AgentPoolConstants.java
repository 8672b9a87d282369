package com.torrotix.anthill3.services.agent;

/**
 * Both values can be overridden by system properties. The defaults are 30000 ms between heartbeats
 * and 2 missed heartbeats.
 */
public final class AgentPoolConstants {
    /**
     * The interval between heartbeats.
     */
    public static final long HEARTBEAT_INTERVAL_MILLIS = 
        Long.getLong("com.torrotix.anthill3.announceIntervalMillis", 30000).intValue();
    
    /**
     * The maximum number of heartbeats missed before we consider us offline.
     */
    public static final int MAX_MISSED_HEARTBEATS = 
        Integer.getInteger("com.torrotix.anthill3.maxMissedAnnouncements", 2);

    private AgentPoolConstants() {
    }
}
