package com.torrotix.command.test.mqc;

import java.util.Set;

/**
 * Runs a Quality Center test set (on this machine, or on the remote agent host when one is set)
 * and waits until it has finished.
 */
public class RunQualityCenterCommand extends QualityCenterCommand {

    private static final long serialVersionUID = 1577090813432245087L;

    private String remoteAgent = null;

    public RunQualityCenterCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getMode() {
        return "run";
    }

    @Override
    protected String getRemoteAgent() {
        return remoteAgent;
    }

    public void setRemoteAgent(String remoteAgent) {
        this.remoteAgent = remoteAgent;
    }
}
