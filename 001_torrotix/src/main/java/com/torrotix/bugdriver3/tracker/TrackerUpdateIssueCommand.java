/*
 * Sets the state of one issue by a PUT, to its issue path, of a JSON body that holds only the
 * state. Execute returns null.
 */
package com.torrotix.bugdriver3.tracker;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Sets the state of one issue.
 */
public class TrackerUpdateIssueCommand extends TrackerCommand {

    private static final long serialVersionUID = 1L;

    private String id;
    private String state;

    public TrackerUpdateIssueCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public Object execute() throws CommandException {
        // The id goes both to requestIssue and into the path, for example /projects/Demo/issues/42
        // for id 42.
        requestIssue(id, "PUT", issuePath(id), "application/json", obj("state", state).toString());
        return null;
    }
}
