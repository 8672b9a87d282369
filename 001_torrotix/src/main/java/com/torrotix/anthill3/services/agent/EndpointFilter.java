/*
 * Holds the criteria for choosing agent endpoints: five independent include flags for online,
 * offline, configured, not-configured and ignored endpoints, plus an optional environment
 * restriction. It only stores these choices, and code that applies them reads them through the
 * getters.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.servergroup.ServerGroup;

import java.io.Serializable;

public class EndpointFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Every flag starts false, so each isInclude getter returns false until its setter is called.
     */
    private boolean includeOnline;
    private boolean includeOffline;
    private boolean includeConfigured;
    private boolean includeNotConfigured;
    private boolean includeIgnored;

    /**
     * Null means no environment restriction; isIncludeAllEnvironments tests for null, and both
     * setIncludeAllEnvironments and setIncludeEnvironment(null) return to that state.
     */
    private ServerGroup includeEnv;

    public boolean isIncludeOnline() {
        return includeOnline;
    }

    public void setIncludeOnline(boolean includeOnline) {
        this.includeOnline = includeOnline;
    }

    public boolean isIncludeOffline() {
        return includeOffline;
    }

    public void setIncludeOffline(boolean includeOffline) {
        this.includeOffline = includeOffline;
    }

    public boolean isIncludeConfigured() {
        return includeConfigured;
    }

    public void setIncludeConfigured(boolean includeConfigured) {
        this.includeConfigured = includeConfigured;
    }

    public boolean isIncludeNotConfigured() {
        return includeNotConfigured;
    }

    public void setIncludeNotConfigured(boolean includeNotConfigured) {
        this.includeNotConfigured = includeNotConfigured;
    }

    public boolean isIncludeIgnored() {
        return includeIgnored;
    }

    public void setIncludeIgnored(boolean includeIgnored) {
        this.includeIgnored = includeIgnored;
    }

    public boolean isIncludeAllEnvironments() {
        return includeEnv == null;
    }

    public void setIncludeAllEnvironments() {
        this.includeEnv = null;
    }

    public ServerGroup getIncludeEnvironment() {
        return includeEnv;
    }

    public void setIncludeEnvironment(ServerGroup includeEnv) {
        this.includeEnv = includeEnv;
    }

}
