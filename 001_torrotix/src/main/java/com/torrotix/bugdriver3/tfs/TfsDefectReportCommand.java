/*
 * Fetches each id of the inherited bugIds with a request to its item path and maps every body
 * found to a Bug through toBug, which reads title, type, state and description from the fields
 * object. Ids whose body is null are skipped. An abort stops the loop and returns the Bugs read so
 * far.
 */
package com.torrotix.bugdriver3.tfs;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the work items with the added ids; returns a Bug[] of those found.
 */
public class TfsDefectReportCommand extends TfsCommand implements MultipleBugOperation {

    private static final long serialVersionUID = 1L;

    public TfsDefectReportCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        List<Bug> result = new ArrayList<Bug>();
        for (String id : bugIds) {
            if (isAborted()) {
                break;
            }
            String body = getIssueOrNull(itemPath(id), id, "work item");
            if (body != null) {
                result.add(toBug(json(body)));
            }
        }
        return result.toArray(new Bug[result.size()]);
    }
}
