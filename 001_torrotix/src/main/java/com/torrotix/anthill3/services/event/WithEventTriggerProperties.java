package com.torrotix.anthill3.services.event;

import java.util.Map;

/**
 * Implemented by objects that supply EventTrigger properties as name-value pairs.
 */
public interface WithEventTriggerProperties {
    
    /**
     * Load available EventTrigger properties, as name value pairs 
     */
    public Map<String, String> getProperties();

}
