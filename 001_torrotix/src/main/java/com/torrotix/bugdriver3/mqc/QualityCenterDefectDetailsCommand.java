package com.torrotix.bugdriver3.mqc;

import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the defects with the added ids; returns a QualityCenterBug[] of those found.
 */
public class QualityCenterDefectDetailsCommand extends QualityCenterCommand implements MultipleBugOperation {

    private static final long serialVersionUID = 1L;

    private final List<String> bugIds = new ArrayList<String>();

    public QualityCenterDefectDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void addBugId(String bugId) {
        bugIds.add(bugId);
    }

    @Override
    public Object execute() throws CommandException {
        authenticate();
        List<QualityCenterBug> result = new ArrayList<QualityCenterBug>();
        for (String id : bugIds) {
            if (isAborted()) {
                break;
            }
            Answer answer = call("GET", defectsPath() + "/" + enc(id), null, null);
            if (answer.status == 404) {
                println("Defect " + id + " not found");
                continue;
            }
            if (!answer.isOk()) {
                throw new CommandException("Server answered status " + answer.status + " for defect " + id
                        + ": " + shorten(answer.body));
            }
            Map<String, String> fields = fields(xml(answer.body));
            String description = fields.get("description");
            result.add(new QualityCenterBug(fields.get("id"), fields.get("name"), fields.get("priority"),
                    fields.get("status"), description == null ? "" : description));
        }
        return result.toArray(new QualityCenterBug[result.size()]);
    }
}
