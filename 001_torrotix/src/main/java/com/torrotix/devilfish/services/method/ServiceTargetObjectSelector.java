package com.torrotix.devilfish.services.method;

import com.torrotix.devilfish.server.ServiceRegistry;

/**
 * Selects the service of a name from the ServiceRegistry of the process that runs the call.
 */
public class ServiceTargetObjectSelector implements TargetObjectSelector {

    private static final long serialVersionUID = 1L;

    private final String serviceName;

    public ServiceTargetObjectSelector(String serviceName) {
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;
    }

    public Object getTargetObject() {
        return ServiceRegistry.getInstance().getService(serviceName);
    }
}
