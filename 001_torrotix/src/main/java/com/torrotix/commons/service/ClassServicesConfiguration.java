package com.torrotix.commons.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The services configured for one class: a producer per service type.
 */
public class ClassServicesConfiguration {

    private final Class<?> configuredClass;
    private final Map<String, ClassServiceProducer> type2producer;

    public ClassServicesConfiguration(Class<?> configuredClass, Map<String, ClassServiceProducer> type2producer) {
        this.configuredClass = configuredClass;
        this.type2producer = Collections.unmodifiableMap(new LinkedHashMap<String, ClassServiceProducer>(type2producer));
    }

    public Class<?> getConfiguredClass() {
        return configuredClass;
    }

    /**
     * The producer of the given service type, or null if none is configured.
     */
    public ClassServiceProducer getProducer(Class<?> serviceType) {
        return type2producer.get(serviceType.getName());
    }
}
