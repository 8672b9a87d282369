package com.torrotix.devilfish.client;

import java.io.Serializable;

/**
 * Where a remote service is reached. Two endpoints are equal when they are of the same class and
 * have the same endpoint id.
 */
public abstract class ServiceEndpoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String endpointId;

    protected ServiceEndpoint(String endpointId) {
        if (endpointId == null) {
            throw new NullPointerException("endpointId");
        }
        this.endpointId = endpointId;
    }

    public String getEndpointId() {
        return endpointId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass()
            && ((ServiceEndpoint) obj).endpointId.equals(endpointId);
    }

    @Override
    public int hashCode() {
        return endpointId.hashCode();
    }

    @Override
    public String toString() {
        return endpointId;
    }
}
