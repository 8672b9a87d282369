/*
 * Runs a named saved query of the project and collects the issue, file and revision of each entry
 * in the answer's revisions array into an IssueFileAssociationMap. A blank query name fails before
 * any request is sent.
 */
package com.torrotix.bugdriver3.tracker;

import com.torrotix.bugdriver3.IssueFileAssociationMap;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Runs a saved query and returns the file revisions associated with the issues it finds, as an
 * IssueFileAssociationMap.
 */
public class TrackerQueryForRevisionsCommand extends TrackerCommand {

    private static final long serialVersionUID = 1L;

    private String queryName;

    public TrackerQueryForRevisionsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    @Override
    public Object execute() throws CommandException {
        if (queryName == null || queryName.trim().length() == 0) {
            throw new CommandException("No query name was set");
        }
        // Any + that enc produces in the query name is replaced with %20, in the same way as
        // projectPath.
        String path = projectPath() + "/queries/" + enc(queryName).replace("+", "%20") + "/revisions";
        JSONArray revisions = json(request("GET", path, null, null)).optJSONArray("revisions");
        IssueFileAssociationMap result = new IssueFileAssociationMap();
        // A missing revisions array gives an empty map. The null check sits in the loop condition,
        // so no separate branch is needed.
        for (int i = 0; revisions != null && i < revisions.length(); i++) {
            JSONObject revision = revisions.optJSONObject(i);
            result.addFileRevision(revision.optString("issue"), revision.optString("file"),
                    revision.optString("revision"));
        }
        println("Query " + queryName + " found " + result.getIssueIds().size() + " issues");
        return result;
    }
}
