/*
 * Submits one new item through a POST to the project's items path and returns the id from the JSON
 * answer. The project is the fully qualified name when one is set, and otherwise the inherited
 * issueProject. The owner comes from getAssignee; the other fields come from the setters and the
 * inherited summary and description.
 */
package com.torrotix.bugdriver3.teamtrack;

import com.torrotix.bugdriver3.CreateIssueCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Submits a new item into the project with the fully qualified name; returns its display id.
 */
public class TeamTrackCreateDefectCommand extends TeamTrackCommand implements CreateIssueCommand {

    private static final long serialVersionUID = 1L;

    private String detectedBy;
    private String fullyQualifiedName;
    private String howFound;
    private String severity;
    private String state;
    private String issueType;

    public TeamTrackCreateDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setDetectedBy(String detectedBy) {
        this.detectedBy = detectedBy;
    }

    public void setFullyQualifiedName(String fullyQualifiedName) {
        this.fullyQualifiedName = fullyQualifiedName;
    }

    public void setHowFound(String howFound) {
        this.howFound = howFound;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    @Override
    public Object execute() throws CommandException {
        // A blank name counts as unset: "  " trims to length 0, so issueProject is used. A
        // non-blank name is used untrimmed.
        String project = fullyQualifiedName == null || fullyQualifiedName.trim().length() == 0
            ? issueProject : fullyQualifiedName;
        String owner = getAssignee();
        String answer = request("POST", "/rest/projects/" + enc(project) + "/items", "application/json",
                obj("type", issueType, "title", summary, "description", description, "submitter", detectedBy,
                        "owner", owner, "howFound", howFound, "severity", severity, "state", state).toString());
        // If the answer has no id, null is printed and returned without an error.
        String id = json(answer).optString("id", null);
        println("Submitted item " + id);
        return id;
    }
}
