/*
 * Runs a workflow transition on one issue over REST. It lists the transitions the issue offers,
 * picks the one whose name matches the action name ignoring case, and posts it, with the comment
 * when one is given. Legacy servers are refused up front.
 */
package com.torrotix.bugdriver3.jira;

import com.torrotix.bugdriver3.SingleBugOperation;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Runs the named workflow action on one issue, adding the comment with it. Needs JIRA 5.0 or
 * later: the XML-RPC interface of older versions has no workflow actions.
 */
public class JiraUpdateIssueDetailsCommand extends JiraCommand implements SingleBugOperation {

    private static final long serialVersionUID = 1L;

    private String actionName;

    public JiraUpdateIssueDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    @Override
    public Object execute() throws CommandException {
        if (isLegacy()) {
            // Checked before any request, so a legacy version setting never reaches the network.
            throw new CommandException("Workflow actions need JIRA 5.0 or later; the server is set to version "
                    + getVersion());
        }
        String path = REST + "/issue/" + enc(bugId) + "/transitions";
        JSONArray transitions = json(requestIssue(bugId, "GET", path, null, null)).optJSONArray("transitions");
        String transitionId = null;
        // The loop does not stop at a match, so if two transitions share a name, the last one
        // wins. A null action name matches nothing and ends in the error below.
        for (int i = 0; transitions != null && i < transitions.length(); i++) {
            JSONObject transition = transitions.optJSONObject(i);
            if (transition != null && actionName != null
                    && actionName.equalsIgnoreCase(transition.optString("name"))) {
                transitionId = transition.optString("id");
            }
        }
        if (transitionId == null) {
            throw new CommandException("Action '" + actionName + "' is not available for issue " + bugId);
        }
        JSONObject body = obj("transition", obj("id", transitionId));
        // An empty comment is treated like none. Otherwise the body becomes transition plus
        // update.comment with one add entry, so the comment is added in the same request as the
        // transition.
        if (commentBody != null && commentBody.length() > 0) {
            JSONArray comments = new JSONArray();
            comments.put(obj("add", obj("body", commentBody)));
            body = obj("transition", obj("id", transitionId), "update", obj("comment", comments));
        }
        requestIssue(bugId, "POST", path, "application/json", body.toString());
        return null;
    }
}
