/*
 * Keeps an immutable snapshot of endpoint bookkeeping: a map from each endpoint to its
 * AgentStatus, the set of configured endpoints and the set of version-mismatched endpoints. A
 * snapshot is never changed in place. Each with or without method builds new collections and
 * returns a new EndpointState, or returns this when the resulting collections are the same
 * objects, so callers can detect "no change" by reference comparison. The three whole-collection
 * setters reject null collections and null elements before wrapping them with NonNullCollections.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.commons.util.immutable.IImmutableMap;
import com.torrotix.commons.util.immutable.IImmutableSet;
import com.torrotix.commons.util.immutable.ImmutableHashMap;
import com.torrotix.commons.util.immutable.ImmutableHashSet;
import com.torrotix.commons.util.nonull.NonNullCollections;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.Set;

final class EndpointState {
    private final IImmutableMap<ServiceEndpoint, AgentStatus> endpoint2status;
    private final IImmutableSet<ServiceEndpoint> configuredEndpointSet;
    private final IImmutableSet<ServiceEndpoint> versionMismatchSet;

    /**
     * Starts with an empty map and two empty sets, each wrapped by NonNullCollections.
     */
    EndpointState() {
        this(
            NonNullCollections.nonNullImmutableMap(ImmutableHashMap.<ServiceEndpoint, AgentStatus>empty()),
            NonNullCollections.nonNullImmutableSet(ImmutableHashSet.<ServiceEndpoint>empty()),
            NonNullCollections.nonNullImmutableSet(ImmutableHashSet.<ServiceEndpoint>empty()));
    }

    /**
     * Assigns the given collections without checks; every caller in this class passes the wrapped
     * empty collections or collections derived from the current ones.
     */
    private EndpointState(IImmutableMap<ServiceEndpoint, AgentStatus> endpoint2status,
            IImmutableSet<ServiceEndpoint> configuredEndpointSet,
            IImmutableSet<ServiceEndpoint> versionMismatchSet) {
        this.endpoint2status = endpoint2status;
        this.configuredEndpointSet = configuredEndpointSet;
        this.versionMismatchSet = versionMismatchSet;
    }

    @Override
    public String toString() {
        return "EndpointState { "
            + "endpoint2Status=" + endpoint2status
            + ", configuredEndpointSet=" + configuredEndpointSet
            + ", versionMismatchSet=" + versionMismatchSet+ "}";
    }

    public IImmutableMap<ServiceEndpoint, AgentStatus> getEndpoint2status() {
        return this.endpoint2status;
    }

    public IImmutableSet<ServiceEndpoint> getConfiguredEndpointSet() {
        return this.configuredEndpointSet;
    }

    public IImmutableSet<ServiceEndpoint> getVersionMismatchSet() {
        return this.versionMismatchSet;
    }

    public EndpointState withEndpoint2status(IImmutableMap<ServiceEndpoint, AgentStatus> endpoint2status) {
        // This is a reference comparison rather than equals, so passing the very same map returns
        // this without validating or allocating.
        if (this.endpoint2status != endpoint2status) {
            if (endpoint2status == null) {
                throw new NullPointerException("endpoint2status");
            }

            // Rejecting a null key or value here keeps the map in every snapshot built through
            // this setter free of nulls.
            if (endpoint2status.keySet().contains(null) || endpoint2status.values().contains(null)) {
                throw new NullPointerException("endpoint2status contains null");
            }

            // Only the map is replaced; the two immutable sets are shared with the current
            // snapshot.
            return new EndpointState(
                NonNullCollections.nonNullImmutableMap(endpoint2status),
                this.configuredEndpointSet,
                this.versionMismatchSet);
        }

        return this;
    }

    public EndpointState withConfiguredEndpointSet(IImmutableSet<ServiceEndpoint> configuredEndpointSet) {
        if (this.configuredEndpointSet != configuredEndpointSet) {
            if (configuredEndpointSet == null) {
                throw new NullPointerException("configuredEndpointSet");
            }

            if (configuredEndpointSet.contains(null)) {
                throw new NullPointerException("configuredEndpointSet contains null");
            }

            return new EndpointState(
                this.endpoint2status,
                NonNullCollections.nonNullImmutableSet(configuredEndpointSet),
                this.versionMismatchSet);
        }

        return this;
    }

    public EndpointState withVersionMismatchSet(IImmutableSet<ServiceEndpoint> versionMismatchSet) {
        if (this.versionMismatchSet != versionMismatchSet) {
            if (versionMismatchSet == null) {
                throw new NullPointerException("versionMismatchSet");
            }

            if (versionMismatchSet.contains(null)) {
                throw new NullPointerException("versionMismatchSet contains null");
            }

            return new EndpointState(
                this.endpoint2status,
                this.configuredEndpointSet,
                NonNullCollections.nonNullImmutableSet(versionMismatchSet));
        }

        return this;
    }

    public EndpointState withConfiguredEndpoint(ServiceEndpoint endpoint) {
        // If with(endpoint) hands back the same set object, the identity check in
        // withConfiguredEndpointSet returns this unchanged.
        return withConfiguredEndpointSet(this.configuredEndpointSet.with(endpoint));
    }

    public EndpointState withoutConfiguredEndpoint(ServiceEndpoint endpoint) {
        return withConfiguredEndpointSet(this.configuredEndpointSet.without(endpoint));
    }

    public AgentStatus getAgentStatus(ServiceEndpoint endpoint) {
        return this.endpoint2status.get(endpoint);
    }

    /**
     * Builds a new array sized to the key count, so callers can change it without touching the
     * snapshot; an empty map gives a zero-length array.
     */
    public ServiceEndpoint[] getEndpointArray() {
        Set<ServiceEndpoint> endpoints = this.endpoint2status.keySet();
        return endpoints.toArray(new ServiceEndpoint[endpoints.size()]);
    }

    public EndpointState withAgentStatus(ServiceEndpoint endpoint, AgentStatus status) {
        // Adds or replaces the endpoint's status, then passes the new map through
        // withEndpoint2status and its null checks.
        return withEndpoint2status(this.endpoint2status.with(endpoint, status));
    }

    /**
     * Removes the endpoint from all three collections and builds at most one new snapshot; this is
     * returned when all three without calls give back the same objects.
     */
    public EndpointState withoutAgent(ServiceEndpoint endpoint) {
        IImmutableMap<ServiceEndpoint, AgentStatus> endpoint2status = this.endpoint2status.without(endpoint);
        IImmutableSet<ServiceEndpoint> configuredEndpointSet = this.configuredEndpointSet.without(endpoint);
        IImmutableSet<ServiceEndpoint> versionMismatchSet = this.versionMismatchSet.without(endpoint);

        if (this.endpoint2status == endpoint2status && this.configuredEndpointSet == configuredEndpointSet && this.versionMismatchSet == versionMismatchSet) {
            return this;
        }

        return new EndpointState(
            endpoint2status,
            configuredEndpointSet,
            versionMismatchSet);
    }

    public EndpointState withoutVersionMismatchedAgent(ServiceEndpoint endpoint) {
        return withVersionMismatchSet(this.versionMismatchSet.without(endpoint));
    }

    public EndpointState withVersionMismatchedAgent(ServiceEndpoint endpoint, AgentStatus status) {
        return withVersionMismatchSet(this.versionMismatchSet.with(endpoint));
    }
}
