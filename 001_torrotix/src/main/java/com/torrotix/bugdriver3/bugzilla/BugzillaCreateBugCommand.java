/*
 * Files a bug by posting the set fields to /rest/bug and returns the new id read from the JSON
 * answer. Setters left uncalled keep null, and body leaves those fields out.
 */
package com.torrotix.bugdriver3.bugzilla;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Files a new bug; returns its id.
 */
public class BugzillaCreateBugCommand extends BugzillaCommand {

    private static final long serialVersionUID = 1L;

    private String bugFileLoc;
    private String comment;
    private String component;
    private String priority;
    private String product;
    private String severity;
    private String shortDescription;
    private String version;
    private String assignedTo;

    public BugzillaCreateBugCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setBugFileLoc(String bugFileLoc) {
        this.bugFileLoc = bugFileLoc;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    @Override
    public Object execute() throws CommandException {
        // shortDescription goes as summary and comment as description. A blank assignee or URL
        // becomes null and is left out; other blank values are sent as they are.
        String answer = request("POST", "/rest/bug", "application/json", body(
                "product", product, "component", component, "version", version,
                "summary", shortDescription, "description", comment, "priority", priority,
                "severity", severity, "assigned_to", emptyToNull(assignedTo), "url", emptyToNull(bugFileLoc)));
        // Returns null when the answer has no id.
        return json(answer).optString("id", null);
    }

    private static String emptyToNull(String value) {
        // Treats whitespace-only as empty; for example, "  " gives null.
        return value == null || value.trim().length() == 0 ? null : value;
    }
}
