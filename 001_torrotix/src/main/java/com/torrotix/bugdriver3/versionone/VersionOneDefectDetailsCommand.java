/*
 * Looks up each id in bugIds in turn and turns every defect found into a Bug, returning them as a
 * Bug array. Ids with no defect are reported with println and left out, so the array can be
 * shorter than the id set. An abort stops the loop early and returns what was found so far.
 */
package com.torrotix.bugdriver3.versionone;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Reads the defects with the added ids; returns a Bug[] of those found.
 */
public class VersionOneDefectDetailsCommand extends VersionOneCommand implements MultipleBugOperation {

    private static final long serialVersionUID = 1L;

    public VersionOneDefectDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        List<Bug> result = new ArrayList<Bug>();
        for (String id : bugIds) {
            if (isAborted()) {
                break;
            }
            Element defect = findDefect(id);
            if (defect == null) {
                println("Defect " + id + " not found");
            }
            else {
                result.add(toBug(defect));
            }
        }
        return result.toArray(new Bug[result.size()]);
    }
}
