/*
 * Posts a named transition to one item's transitions path, together with a fields object built
 * from the option pairs. The options must be set before execute; they are copied into JSON in
 * array order.
 */
package com.torrotix.bugdriver3.teamtrack;

import com.torrotix.bugdriver3.SingleBugOperation;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Runs the named transition on one item, setting the option fields with it.
 */
public class TeamTrackTransitionDefectCommand extends TeamTrackCommand implements SingleBugOperation {

    private static final long serialVersionUID = 1L;

    private String transitionName;
    /**
     * Starts empty, so execute sends an empty fields object when no options are set.
     */
    private String[][] options = new String[0][];

    public TeamTrackTransitionDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    /**
     * @param options pairs of field name and value
     */
    public void setOptions(String[][] options) {
        // Null becomes an empty array. clone copies only the outer array, so the caller's inner
        // pairs are still shared.
        this.options = options == null ? new String[0][] : options.clone();
    }

    @Override
    public Object execute() throws CommandException {
        JSONObject fields = new JSONObject();
        try {
            for (String[] option : options) {
                // Each pair needs at least two entries. A later pair with the same name replaces
                // the earlier one in the object.
                fields.put(option[0], option[1]);
            }
        }
        catch (JSONException e) {
            throw new CommandException(e.getMessage(), e);
        }
        requestIssue(bugId, "POST", itemPath(bugId) + "/transitions", "application/json",
                obj("transition", transitionName, "fields", fields).toString());
        return null;
    }
}
