/*
 * A delegate that asks the persistence layer to call restoreForEndpoint on Agent, passing the
 * stored ServiceEndpoint as the only argument.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.devilfish.client.ServiceEndpoint;

public class RestoreForEndpointDelegate extends Delegate {
    private static final long serialVersionUID = 170397782005475846L;

    private ServiceEndpoint endpoint = null;

    public RestoreForEndpointDelegate(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public ServiceEndpoint getServiceEndpoint() {
        return endpoint;
    }

    
    @Override
    public Class<Agent> getTargetClass() {
        return Agent.class;
    }

    
    @Override
    public String getMethodName() {
        return "restoreForEndpoint";
    }

    
    @Override
    public Class<?>[] getParameterTypes() {
        // Built fresh on each call. It must line up one-to-one with getArguments, which supplies
        // the single endpoint.
        return new Class[] {ServiceEndpoint.class};
    }

    
    @Override
    public Object[] getArguments() {
        return new Object[] {endpoint};
    }
}
