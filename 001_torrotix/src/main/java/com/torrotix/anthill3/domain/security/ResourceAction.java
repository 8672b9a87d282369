package com.torrotix.anthill3.domain.security;

import java.io.Serializable;

/**
 * An action that roles can be granted on the resources of a ResourceType, such as "read",
 * "write" or "security". The XML marshaller injects the fields "name" and "description"
 * directly.
 */
public class ResourceAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;

    public ResourceAction() {
    }

    /**
     * @return the name of the action
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description of the action
     */
    public String getDescription() {
        return description;
    }
}
