package com.torrotix.bugdriver3.tracker;

import com.torrotix.bugdriver3.HttpServerCommand;

import java.util.Set;

/**
 * Base of the Tracker commands, which use the Tracker web server's JSON interface below the
 * server name (a URL) with basic authentication: /projects/{project}/issues/{id} for issues and
 * /projects/{project}/queries/{query}/revisions for the revisions a saved query finds.
 */
public abstract class TrackerCommand extends HttpServerCommand {

    private static final long serialVersionUID = 1L;

    private String serverName;
    private String projectName;
    private String username;
    private String password;

    protected TrackerCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    protected String getHttpBaseUrl() {
        return serverName;
    }

    @Override
    protected String getHttpUserName() {
        return username;
    }

    @Override
    protected String getHttpPassword() {
        return password;
    }

    protected String projectPath() {
        return "/projects/" + enc(projectName).replace("+", "%20");
    }

    protected String issuePath(String id) {
        return projectPath() + "/issues/" + enc(id);
    }
}
