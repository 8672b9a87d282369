/*
 * Creates remote ping clients bound to the shared AnthillClient, rejecting a null endpoint before
 * any client is constructed.
 */
package com.torrotix.anthill3.services.ping;

import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.ping.PingServiceClient;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;

/**
 * A factory for ping service clients. 
 */
public class PingServiceClientRemoteFactory extends PingServiceClientFactory {
    
    /**
     * @see PingServiceClientFactory#newPingServiceClient(ServiceEndpoint)
     */
    @Override
    public PingServiceClient newPingServiceClient(ServiceEndpoint endpoint) {
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        
        // Every client made by this factory uses the single AnthillClient instance.
        return new PingServiceClientRemote(AnthillClient.getInstance(), endpoint);
    }
}
