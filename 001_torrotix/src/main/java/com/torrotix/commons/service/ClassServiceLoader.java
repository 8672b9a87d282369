package com.torrotix.commons.service;

/**
 * Loads the services configured for one class (see ClassServicesConfigurationLoader).
 */
public class ClassServiceLoader {

    private final ClassServicesConfiguration configuration;

    /**
     * The loader of the services configured for the class.
     */
    public static ClassServiceLoader getInstance(Class<?> klass) {
        return new ClassServiceLoader(ClassServicesConfigurationLoader.getInstance().findConfiguration(klass));
    }

    protected ClassServiceLoader(ClassServicesConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The service of the given type produced for the class, or null if none is configured.
     */
    public Object loadService(Class<?> serviceType) {
        ClassServiceProducer producer = configuration.getProducer(serviceType);
        return producer == null ? null : producer.getService();
    }
}
