package com.torrotix.bugdriver3.tracker;

import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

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
        try {
            requestIssue(id, "PUT", issuePath(id), "application/json",
                    new JSONObject().put("state", state).toString());
        }
        catch (JSONException e) {
            throw new CommandException(e.getMessage(), e);
        }
        return null;
    }
}
