/*
 * Supplies a process-wide server name that each thread can override for itself. A non-empty
 * thread-local value wins; otherwise the shared default is returned.
 */
package com.torrotix.anthill3.services.distributedserver;

import org.apache.commons.lang3.StringUtils;

public class CurrentDistributedServerNameLookup {
    private static CurrentDistributedServerNameLookup instance = new CurrentDistributedServerNameLookup();

    
    public static CurrentDistributedServerNameLookup getInstance() {
        return instance;
    }
    
    
    private ThreadLocal<String> localName = new ThreadLocal<String>();
    private String name;
    
    private CurrentDistributedServerNameLookup() {
        
    }
    
    public String getName() {
        // A local empty string falls back to the default, just as null does.
        return StringUtils.defaultIfEmpty(localName.get(), name);
    }
    
    /*
     * Set the default name only.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /*
     * Overrides the name for the current thread only.
     */
    public void setLocalName(String name) {
        localName.set(name);
    }
}
