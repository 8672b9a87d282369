/*
 * Creates a work item by sending a PATCH with a JSON patch of title, description and assignee to
 * the project's $type path, then returns the id from the answer.
 */
package com.torrotix.bugdriver3.tfs;

import com.torrotix.bugdriver3.CreateIssueCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Creates a work item of the given type (Bug when none is set) in a team project; returns its id.
 */
public class TfsCreateDefectCommand extends TfsCommand implements CreateIssueCommand {

    private static final long serialVersionUID = 1L;

    private String type;

    public TfsCreateDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Object execute() throws CommandException {
        // A blank or unset type falls back to Bug. A set type is trimmed, so " Task " becomes
        // Task.
        String itemType = type == null || type.trim().length() == 0 ? "Bug" : type.trim();
        // Any + that enc puts in the project or type name is replaced with %20 before the path is
        // built.
        String path = "/" + enc(issueProject).replace("+", "%20") + "/_apis/wit/workitems/$"
                + enc(itemType).replace("+", "%20") + "?" + API_VERSION;
        String assignee = getAssignee();
        String answer = request("PATCH", path, PATCH_TYPE, patch("System.Title", summary,
                "System.Description", description, "System.AssignedTo", assignee));
        String id = json(answer).optString("id", null);
        println("Created work item " + id);
        return id;
    }
}
