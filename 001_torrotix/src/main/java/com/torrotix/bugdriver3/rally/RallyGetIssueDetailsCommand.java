/*
 * Looks up each added id in turn through findArtifact and collects a Bug, built by toBug under the
 * id as asked, for every artifact found. Ids not found are printed and skipped, so the array can
 * be shorter than the list. An abort stops the loop and returns what was read so far.
 */
package com.torrotix.bugdriver3.rally;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Reads the artifacts with the added ids; returns a Bug[] of those found, each under the id it
 * was asked for.
 */
public class RallyGetIssueDetailsCommand extends RallyCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Ids in the order they were added; a duplicate is kept and looked up twice.
     */
    private final List<String> objectIds = new ArrayList<String>();

    public RallyGetIssueDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void addObjectId(String objectId) {
        objectIds.add(objectId);
    }

    @Override
    public Object execute() throws CommandException {
        List<Bug> result = new ArrayList<Bug>();
        for (String id : objectIds) {
            if (isAborted()) {
                break;
            }
            JSONObject artifact = findArtifact(id);
            if (artifact == null) {
                println("Issue " + id + " not found");
            }
            else {
                result.add(toBug(id, artifact));
            }
        }
        return result.toArray(new Bug[result.size()]);
    }
}
