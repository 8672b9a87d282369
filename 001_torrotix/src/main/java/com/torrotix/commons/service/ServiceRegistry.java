package com.torrotix.commons.service;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide registry of service instances, keyed by the class they are registered as.
 */
public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    private final ConcurrentHashMap<Class<?>, Object> class2service = new ConcurrentHashMap<Class<?>, Object>();

    protected ServiceRegistry() {
    }

    /**
     * Registers the service as the instance of the class, replacing any earlier one.
     */
    public <T> void registerService(Class<T> serviceClass, T service) {
        if (serviceClass == null) {
            throw new NullPointerException("serviceClass");
        }
        if (service == null) {
            throw new NullPointerException("service");
        }
        class2service.put(serviceClass, service);
    }

    /**
     * Removes the instance registered for the class, if any.
     */
    public void unregisterService(Class<?> serviceClass) {
        class2service.remove(serviceClass);
    }

    /**
     * The instance registered for the class, or null.
     */
    public <T> T getInstance(Class<T> serviceClass) {
        return serviceClass.cast(class2service.get(serviceClass));
    }
}
