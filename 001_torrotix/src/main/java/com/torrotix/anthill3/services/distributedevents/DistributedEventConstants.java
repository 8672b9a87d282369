package com.torrotix.anthill3.services.distributedevents;

/**
 * The strings here are the property names and values used for distributed events, so changing one
 * changes what is matched.
 */
public interface DistributedEventConstants {

    
    /**
     * Event Type property field
     */
    public static final String EVENT_TYPE = "DistributedEvent";

    /**
     * Distributed Event Type property field
     */
    public static final String DISTRIBUTED_EVENT_TYPE = "distributedEventType";

}
