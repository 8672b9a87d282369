package com.torrotix.devilfish.services.environment;

import com.torrotix.devilfish.server.Service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the environment variables that processes started by this process are given on top of
 * its own environment.
 */
public class EnvironmentService implements Service {

    public static final String SERVICE_NAME = "EnvironmentService";

    private volatile Map<String, String> environment = Collections.emptyMap();

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Replaces the environment; entries with a null name or value are left out.
     */
    public void setEnvironment(Map<?, ?> environment) {
        Map<String, String> copy = new HashMap<String, String>();
        if (environment != null) {
            for (Map.Entry<?, ?> entry : environment.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    copy.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        this.environment = Collections.unmodifiableMap(copy);
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }
}
