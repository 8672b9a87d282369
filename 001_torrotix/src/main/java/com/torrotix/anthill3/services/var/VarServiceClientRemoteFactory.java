/*
 * Factory that binds each requested var-service client to the remote implementation for the given
 * endpoint.
 */
package com.torrotix.anthill3.services.var;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

public class VarServiceClientRemoteFactory extends VarServiceClientFactory {
    /**
     * CTOR
     */
    public VarServiceClientRemoteFactory() {
        super();
    }


    @Override
    public VarServiceClient newVarServiceClient(ServiceEndpoint endpoint) {
        // A new client is created on every call; nothing is cached or shared between endpoints.
        return new VarServiceClientRemote(endpoint);
    }
}
