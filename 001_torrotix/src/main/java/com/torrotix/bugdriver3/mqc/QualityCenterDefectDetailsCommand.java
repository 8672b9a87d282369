/*
 * Signs in once, then reads each requested defect in turn and turns its fields into a
 * QualityCenterBug. Defects for which no body comes back are skipped, so the result can be shorter
 * than the id list.
 */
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

    public QualityCenterDefectDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        authenticate();
        List<QualityCenterBug> result = new ArrayList<QualityCenterBug>();
        for (String id : bugIds) {
            // An abort ends the loop and returns the defects read so far.
            if (isAborted()) {
                break;
            }
            String body = getIssueOrNull(defectsPath() + "/" + enc(id), id, "defect");
            // A null body skips the id without an entry or a log line.
            if (body == null) {
                continue;
            }
            Map<String, String> fields = fields(xml(body));
            String description = fields.get("description");
            // The id is the server's own id field, not the requested one; a missing description
            // becomes an empty string.
            result.add(new QualityCenterBug(fields.get("id"), fields.get("name"), fields.get("priority"),
                    fields.get("status"), description == null ? "" : description));
        }
        return result.toArray(new QualityCenterBug[result.size()]);
    }
}
