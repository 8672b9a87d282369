package com.torrotix.devilfish.server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Services of this process by name. A service added under a name already taken replaces the
 * earlier one.
 */
public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    private final ConcurrentMap<String, Service> services = new ConcurrentHashMap<String, Service>();

    public ServiceRegistry() {
    }

    public void addService(Service service) {
        services.put(service.getServiceName(), service);
    }

    /**
     * @return the service of that name, or null
     */
    public Object getService(String name) {
        return services.get(name);
    }
}
