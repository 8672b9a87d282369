/*
 * Sets one bug to RESOLVED with a PUT to its REST path, sending the given resolution; the
 * additional form fields join the body.
 */
package com.torrotix.bugdriver3.bugzilla;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Sets one bug to RESOLVED with the given resolution.
 */
public class BugzillaResolveBugCommand extends BugzillaCommand {

    private static final long serialVersionUID = 1L;

    private String id;
    private String resolution;

    public BugzillaResolveBugCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    @Override
    public Object execute() throws CommandException {
        // A null resolution is left out, so only the status is sent.
        requestIssue(id, "PUT", "/rest/bug/" + enc(id), "application/json",
                body("status", "RESOLVED", "resolution", resolution));
        return null;
    }
}
