/*
 * Supplies the object a remote method call is aimed at. It fetches the service registered as
 * "VarServiceClientFactory" from the ServiceRegistry singleton, then asks that factory for a
 * client bound to the endpoint this selector holds.
 */
package com.torrotix.anthill3.services.var;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.method.TargetObjectSelector;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

class VarServiceClientTargetObjectSelector
implements TargetObjectSelector {
    private ServiceEndpoint endpoint;
    VarServiceClientTargetObjectSelector(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Each call creates a new client through the registered factory, so the target reflects
     * whatever factory is registered at that moment.
     */
    public Object getTargetObject() {
        return newVarServiceClient();
    }

    protected ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    protected VarServiceClient newVarServiceClient() {
        VarServiceClientFactory factory = getVarServiceClientFactory();
        return factory.newVarServiceClient(getEndpoint());
    }

    /**
     * Synchronized on this selector instance. It returns the registry singleton on each call.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        return ServiceRegistry.getInstance();
    }

    protected synchronized VarServiceClientFactory
            getVarServiceClientFactory() {
        ServiceRegistry registry = getServiceRegistry();
        String name = "VarServiceClientFactory";
        // The registered service must be a VarServiceClientFactory; any other type fails here with
        // ClassCastException.
        return (VarServiceClientFactory) registry.getService(name);
    }
}
