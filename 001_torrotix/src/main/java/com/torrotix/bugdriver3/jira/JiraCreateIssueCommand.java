/*
 * Creates a Bug-type issue in the issue project and returns its key. Legacy servers get a
 * createIssue struct over XML-RPC; others get a fields object over REST.
 */
package com.torrotix.bugdriver3.jira;

import com.torrotix.bugdriver3.CreateIssueCommand;
import com.torrotix.command.CommandException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Creates a bug in a project; returns the new issue's key.
 */
public class JiraCreateIssueCommand extends JiraCommand implements CreateIssueCommand {

    private static final long serialVersionUID = 1L;

    /** The issue type: "Bug" by name on REST, type id 1 on XML-RPC. */
    private static final String BUG_TYPE_NAME = "Bug";
    /**
     * XML-RPC takes the issue type as an id string, while REST takes it by name.
     */
    private static final String BUG_TYPE_ID = "1";

    public JiraCreateIssueCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        String assignee = getAssignee();
        if (isLegacy()) {
            String token = rpcLogin();
            Map<String, String> issue = new LinkedHashMap<String, String>();
            issue.put("project", issueProject);
            issue.put("type", BUG_TYPE_ID);
            issue.put("summary", summary);
            issue.put("description", description);
            // A null assignee or description is left out of the struct by rpcValue, not sent as an
            // empty string.
            issue.put("assignee", assignee);
            Map<?, ?> created = (Map<?, ?>) rpc("createIssue", token, issue);
            // The key is read from the returned struct and is null if the struct has none.
            return created.get("key");
        }
        String body = obj("fields", obj(
                "project", obj("key", issueProject),
                "issuetype", obj("name", BUG_TYPE_NAME),
                "summary", summary,
                "description", description,
                "assignee", assignee == null ? null : obj("name", assignee))).toString();
        // A reply without a key gives null rather than an error.
        return json(request("POST", REST + "/issue", "application/json", body)).optString("key", null);
    }
}
