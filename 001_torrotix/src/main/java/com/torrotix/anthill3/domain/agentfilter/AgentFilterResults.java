/*
 * Immutable pair of the endpoints a filter chose and whether that choice may be cached.
 */
package com.torrotix.anthill3.domain.agentfilter;

import com.torrotix.devilfish.client.ServiceEndpoint;

import org.apache.commons.lang3.ObjectUtils;

public class AgentFilterResults {

    private final ServiceEndpoint[] ends;
    private final boolean cacheable;

    public AgentFilterResults(ServiceEndpoint[] ends, boolean cacheable) {
        this.ends = ends;
        this.cacheable = cacheable;
    }

    public ServiceEndpoint[] getEndpoints() {
        // Returns a shallow copy so callers cannot change the stored array; a null array yields
        // null.
        return ObjectUtils.clone(ends);
    }
    
    public boolean isCacheable() {
        return this.cacheable;
    }
    
}
