package com.torrotix.bugdriver3.teamtrack;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the items with the added ids; returns a Bug[] of those found.
 */
public class TeamTrackDefectDetailsCommand extends TeamTrackCommand implements MultipleBugOperation {

    private static final long serialVersionUID = 1L;

    private final List<String> bugIds = new ArrayList<String>();

    public TeamTrackDefectDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void addBugId(String bugId) {
        bugIds.add(bugId);
    }

    @Override
    public Object execute() throws CommandException {
        List<Bug> result = new ArrayList<Bug>();
        for (String id : bugIds) {
            if (isAborted()) {
                break;
            }
            Answer answer = call("GET", itemPath(id), null, null);
            if (answer.status == 404) {
                println("Item " + id + " not found");
            }
            else if (!answer.isOk()) {
                throw new CommandException("Server answered status " + answer.status + " for item " + id
                        + ": " + shorten(answer.body));
            }
            else {
                result.add(toBug(json(answer.body)));
            }
        }
        return result.toArray(new Bug[result.size()]);
    }
}
