/*
 * Makes one GET for all the added ids to read summary, priority and status, then one GET per
 * returned bug to read its comments. Ids are kept and sent in the order they were added.
 */
package com.torrotix.bugdriver3.bugzilla;

import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads the bugs with the added ids and their comments; returns an ArrayList of BugzillaBug
 * (ids the server does not know are left out).
 */
public class BugzillaGetBugDetailsCommand extends BugzillaCommand {

    private static final long serialVersionUID = 1L;

    private final List<String> bugIds = new ArrayList<String>();

    public BugzillaGetBugDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * Duplicates are kept and appear twice in the id list.
     */
    public void addtBugId(String bugId) {
        bugIds.add(bugId);
    }

    @Override
    public Object execute() throws CommandException {
        ArrayList<BugzillaBug> result = new ArrayList<BugzillaBug>();
        if (bugIds.isEmpty()) {
            return result;
        }
        StringBuilder ids = new StringBuilder();
        for (String id : bugIds) {
            // Ids are encoded and joined by commas; for example, 12 and 15 give "12,15".
            ids.append(ids.length() == 0 ? "" : ",").append(enc(id));
        }
        // permissive=1 lets the request succeed when some ids are unknown. include_fields limits
        // each bug to the four fields read below.
        String query = "?id=" + ids + "&permissive=1&include_fields=id,summary,priority,status";
        JSONArray bugs = json(request("GET", "/rest/bug" + query, null, null)).optJSONArray("bugs");
        // Stops between bugs once aborted and returns the bugs read so far. A missing bugs array
        // gives an empty list.
        for (int i = 0; bugs != null && i < bugs.length() && !isAborted(); i++) {
            JSONObject bug = bugs.optJSONObject(i);
            String id = bug.optString("id");
            BugzillaBug element = new BugzillaBug(id, bug.optString("summary", null),
                    bug.optString("priority", null), bug.optString("status", null));
            JSONObject commentBugs = json(request("GET", "/rest/bug/" + enc(id) + "/comment", null, null))
                    .optJSONObject("bugs");
            // Comments come keyed by bug id under bugs. A missing key or comments array leaves the
            // comment list empty.
            JSONObject commentBug = commentBugs == null ? null : commentBugs.optJSONObject(id);
            JSONArray comments = commentBug == null ? null : commentBug.optJSONArray("comments");
            for (int c = 0; comments != null && c < comments.length(); c++) {
                JSONObject comment = comments.optJSONObject(c);
                element.getComments().add(new BugzillaBugComment(comment.optString("creator", null),
                        comment.optString("time", null), comment.optString("text", null)));
            }
            result.add(element);
        }
        return result;
    }
}
