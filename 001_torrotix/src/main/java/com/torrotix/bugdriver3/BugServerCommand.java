package com.torrotix.bugdriver3;

import com.torrotix.command.var.VString;

import java.util.Set;

/**
 * Base of the bug server commands that the bug integration steps build: it holds the server URL
 * and credentials, which are resolved where the command runs.
 */
public abstract class BugServerCommand extends HttpServerCommand {

    private static final long serialVersionUID = 1L;

    private VString serverUrl;
    private VString userName;
    private VString password;

    protected BugServerCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setServerUrl(VString serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setUserName(VString userName) {
        this.userName = userName;
    }

    public void setPassword(VString password) {
        this.password = password;
    }

    @Override
    protected String getHttpBaseUrl() {
        return resolve(serverUrl);
    }

    @Override
    protected String getHttpUserName() {
        return resolve(userName);
    }

    @Override
    protected String getHttpPassword() {
        return resolve(password);
    }

    private static String resolve(VString value) {
        return value == null ? null : value.getResolvedStr();
    }
}
