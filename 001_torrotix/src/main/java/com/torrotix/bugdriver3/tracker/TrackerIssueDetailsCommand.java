/*
 * Reads each added id with a request to its issue path and builds a TrackerIssue from each JSON
 * body found. The results are returned inside a TrackerIssuesWrapper rather than an array. Null
 * bodies are skipped, and an abort ends the loop with the issues read so far.
 */
package com.torrotix.bugdriver3.tracker;

import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Reads the issues with the added ids; returns a TrackerIssuesWrapper of those found.
 */
public class TrackerIssueDetailsCommand extends TrackerCommand {

    private static final long serialVersionUID = 1L;

    private final List<String> issueIds = new ArrayList<String>();

    public TrackerIssueDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void addIssueId(String issueId) {
        issueIds.add(issueId);
    }

    @Override
    public Object execute() throws CommandException {
        List<TrackerIssue> result = new ArrayList<TrackerIssue>();
        for (String id : issueIds) {
            if (isAborted()) {
                break;
            }
            String body = getIssueOrNull(issuePath(id), id, "issue");
            if (body != null) {
                JSONObject issue = json(body);
                // When the body has no id, the id asked for is used instead, so each issue keeps
                // an id.
                result.add(new TrackerIssue(issue.optString("id", id), issue.optString("title", null),
                        issue.optString("type", null), issue.optString("state", null),
                        issue.optString("description", null)));
            }
        }
        return new TrackerIssuesWrapper(result);
    }
}
