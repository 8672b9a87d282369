/*
 * Names the object a remote ping call is invoked on. getTargetObject looks up the service
 * registered as "PingServiceClientFactory" and asks it for a new client for the stored endpoint. A
 * fresh client is created on each call.
 */
package com.torrotix.anthill3.services.ping;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.method.TargetObjectSelector;
import com.torrotix.devilfish.services.ping.PingServiceClient;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;

/**
 * A selector for ping service clients. 
 */
class PingServiceClientTargetObjectSelector implements TargetObjectSelector {
    
    /**
     * Fixed version id for serialized forms of this selector.
     */
    private static final long serialVersionUID = 1L;
    
    private final ServiceEndpoint endpoint;
    
    /**
     * Constructor.
     * @param endpoint the endpoint 
     */
    PingServiceClientTargetObjectSelector(ServiceEndpoint endpoint) {
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        
        this.endpoint = endpoint;
    }
    
    /**
     * @return the ping service client
     */
    public PingServiceClient getTargetObject() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        
        // If the registered service is not a PingServiceClientFactory this cast throws
        // ClassCastException. If nothing is registered under that name, the call on the next line
        // throws NullPointerException.
        PingServiceClientFactory factory = (PingServiceClientFactory) 
            registry.getService("PingServiceClientFactory");
        
        return factory.newPingServiceClient(endpoint);
    }
}
