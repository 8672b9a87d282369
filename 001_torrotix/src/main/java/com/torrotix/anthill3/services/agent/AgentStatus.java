/*
 * Holds an immutable snapshot of one agent endpoint's state: whether it is online, ignored,
 * configured and trusted, plus its throughput, reported version and upgrade version. Changes go
 * through the with methods, which return a new instance when the value differs and the same
 * instance otherwise, so an update that changes nothing keeps object identity. The version checks
 * compare the snapshot against AnthillVersion. getAgent and getMaxJobCount read the persisted
 * Agent for the endpoint instead of anything stored in the snapshot.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.io.Serializable;

import org.apache.commons.lang3.ObjectUtils;

public class AgentStatus
implements Serializable {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;


    private final ServiceEndpoint endpoint;

    private final boolean online;

    private final boolean ignored;

    private final boolean configured;

    /**
     * The endpoint-only constructor stores -1 here; nothing in this class checks the value.
     */
    private final int throughput;

    private final boolean isTrusted;

    private final String version;

    private final int upgradeVersion;


    /**
     * Builds the default snapshot for an endpoint: offline, not ignored, not configured,
     * untrusted, throughput -1, version null and upgrade version 0. Because 0 differs from 1,
     * isManualUpgradeRequired reports true for such a status, and isSameVersion reports false
     * because a null version never equals the available one.
     */
    AgentStatus(ServiceEndpoint endpoint) {

        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }

        this.endpoint = endpoint;

        online = false;

        ignored = false;

        configured = false;

        throughput = -1;

        isTrusted = false;

        version = null;

        upgradeVersion = 0;
    }

    AgentStatus(ServiceEndpoint endpoint,
    boolean isOnline,
    boolean isIgnored,
    boolean isConfigured,
    int throughput,
    boolean isTrusted,
    String version,
    int upgradeVersion) {

        // Both constructors reject a null endpoint, so getEndpoint and getAgent can rely on a
        // non-null value.
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }

        this.endpoint = endpoint;

        this.online = isOnline;

        this.ignored = isIgnored;

        this.configured = isConfigured;

        this.throughput = throughput;

        this.isTrusted = isTrusted;

        this.version = version;

        this.upgradeVersion = upgradeVersion;
    }

    public ServiceEndpoint getEndpoint() {

        return endpoint;
    }

    public Agent getAgent()
    throws PersistenceException {

        AgentFactory factory = AgentFactory.getInstance();
        final Agent result = factory.restoreByEndpoint(endpoint);
        if (result != null) {
            // Detaching happens only when an agent was found; when no agent is stored for the
            // endpoint, the method returns null.
            result.separateFromCurrentUnitOfWork();
        }

        return result;
    }

    public int getMaxJobCount()
    throws PersistenceException {

        final Agent agent = getAgent();
        if (agent == null) {
            // Unlike in getAgent, a missing agent is an error here, reported as
            // IllegalStateException naming the endpoint.
            throw new IllegalStateException("No agent is stored for endpoint " + endpoint);
        }
        return agent.getMaxJobs();
    }

    public boolean isOnline() {

        return online;
    }

    public boolean isIgnored() {

        return ignored;
    }

    public boolean isConfigured() {

        return configured;
    }

    public int getThroughput() {

        return throughput;
    }

    public boolean isTrusted() {

        return isTrusted;
    }

    public String getVersion() {

        return version;
    }

    public int getUpgradeVersion() {

        return upgradeVersion;
    }

    public AgentStatus withOnline(boolean isOnline) {

        // Comparing first and returning this on an equal value means that withOnline(false) on a
        // default status returns the very same object, while withOnline(true) returns a copy with
        // only online changed.
        if (this.online != isOnline) {

            return new AgentStatus(
                endpoint,
                isOnline,
                ignored,
                configured,
                throughput,
                isTrusted,
                version,
                upgradeVersion);
        }
        else {

            return this;
        }
    }

    public AgentStatus withIgnored(boolean isIgnored) {

        if (this.ignored != isIgnored) {

            return new AgentStatus(
                endpoint,
                online,
                isIgnored,
                configured,
                throughput,
                isTrusted,
                version,
                upgradeVersion);
        }
        else {

            return this;
        }
    }

    public AgentStatus withConfigured(boolean isConfigured) {

        if (this.configured != isConfigured) {

            return new AgentStatus(
                endpoint,
                online,
                ignored,
                isConfigured,
                throughput,
                isTrusted,
                version,
                upgradeVersion);
        }
        else {

            return this;
        }
    }

    public AgentStatus withThroughput(int throughput) {

        if (this.throughput != throughput) {

            return new AgentStatus(
                endpoint,
                online,
                ignored,
                configured,
                throughput,
                isTrusted,
                version,
                upgradeVersion);
        }
        else {

            return this;
        }
    }

    public AgentStatus withIsTrusted(boolean isTrusted) {

        if (this.isTrusted != isTrusted) {

            return new AgentStatus(
                endpoint,
                online,
                ignored,
                configured,
                throughput,
                isTrusted,
                version,
                upgradeVersion);
        }
        else {

            return this;
        }
    }

    public AgentStatus withVersion(String version) {

        // ObjectUtils.equals treats two nulls as equal and a null against a string as different,
        // so withVersion(null) on a default status returns this.
        if (!ObjectUtils.equals(this.version, version)) {

            return new AgentStatus(
                endpoint,
                online,
                ignored,
                configured,
                throughput,
                isTrusted,
                version,
                upgradeVersion);
        }
        else {

            return this;
        }
    }

    public AgentStatus withUpgradeVersion(int upgradeVersion) {

        if (this.upgradeVersion != upgradeVersion) {

            return new AgentStatus(
                endpoint,
                online,
                ignored,
                configured,
                throughput,
                isTrusted,
                version,
                upgradeVersion);
        }
        else {

            return this;
        }
    }

    public boolean isSameVersion() {

        // The comparison ignores case, so a reported version that differs from the available agent
        // version only in letter case still counts as the same.
        return AnthillVersion.getInstance().getAvailableAgentVersion().equalsIgnoreCase(getVersion());
    }

    public boolean isAcceptableVersion() {

        return AnthillVersion.getInstance().isAgentVersionAcceptable(getVersion());
    }

    public boolean isManualUpgradeRequired() {

        final int required = 1;
        // Any upgrade version other than exactly 1, including the default 0, means a manual
        // upgrade is required.
        return getUpgradeVersion() != required;
    }

    public AgentStatus duplicate() {

        // Returns this rather than a copy; every field is final and set only in the constructors,
        // so the instance itself cannot change.
        return this;
    }

    public String toString() {

        // The text covers only the flags and the version; it leaves out the endpoint, throughput
        // and upgrade version.
        String s = "AgentStatus {";

        s += "\n  online:     " + isOnline();
        s += "\n  configured:     " + isConfigured();
        s += "\n  ignored:     " + isIgnored();
        s += "\n  version:     " + getVersion();
        s += "\n  trusted:    " + isTrusted();
        s += "\n}";

        return s;
    }
}
