/*
 * Creates a ClearQuest defect with one POST whose body carries headline, description, project,
 * owner, priority and severity, then prints and returns the id the server answered with.
 */
package com.torrotix.bugdriver3.clearquest;

import com.torrotix.bugdriver3.CreateIssueCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Submits a new defect record; returns its id.
 */
public class ClearQuestLogDefectCommand extends ClearQuestCommand implements CreateIssueCommand {

    private static final long serialVersionUID = 1L;

    private String priority;
    private String severity;

    public ClearQuestLogDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    @Override
    public Object execute() throws CommandException {
        String owner = getAssignee();
        // The record path gets null for its two other arguments. Priority and severity are passed
        // even when never set, in which case they are null.
        JSONObject answer = json(request("POST", recordPath(null, DEFECT, null), "application/json",
                body("Headline", summary, "Description", description, "Project", issueProject,
                        "Owner", owner, "Priority", priority, "Severity", severity)));
        String id = fields(answer).get("id");
        // The id is looked up first among the answer's fields, then at the top level of the JSON.
        // If both miss, null is printed and returned.
        if (id == null) {
            id = answer.optString("id", null);
        }
        println("Logged defect " + id);
        return id;
    }
}
