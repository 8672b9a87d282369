/*
 * Fetches each added id as a record, trying the configured record types in turn and stopping at
 * the first type that answers. A 404 moves on to the next type; any other failure ends the command
 * with a CommandException. Each record found becomes a Bug whose name, status and description come
 * from the fields named in that type's configuration. Ids found under no type are printed and
 * skipped.
 */
package com.torrotix.bugdriver3.clearquest;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the records with the added ids; returns a Bug[] of those found. Each configured record
 * type is tried in turn, and its configuration names the fields that hold the record's name,
 * status and description.
 */
public class ClearQuestDefectDetailsCommand extends ClearQuestCommand implements MultipleBugOperation {

    private static final long serialVersionUID = 1L;

    /** record type (lower case) to {"name", "status", "description"} to field name (lower case) */
    private HashMap<String, HashMap<String, String>> typeDefToTypeDefConfig =
        new HashMap<String, HashMap<String, String>>();

    public ClearQuestDefectDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setTypeDefToTypeDefConfig(HashMap<String, HashMap<String, String>> typeDefToTypeDefConfig) {
        // A null map becomes an empty one, which execute treats as Defect only.
        this.typeDefToTypeDefConfig = typeDefToTypeDefConfig == null
            ? new HashMap<String, HashMap<String, String>>() : typeDefToTypeDefConfig;
    }

    @Override
    public Object execute() throws CommandException {
        // Types are tried in the HashMap's key order, so with several types that order is
        // unspecified.
        List<String> recordTypes = new ArrayList<String>(typeDefToTypeDefConfig.keySet());
        if (recordTypes.isEmpty()) {
            // With no configuration only "defect" is tried, and field falls back to headline,
            // state and description.
            recordTypes.add(DEFECT.toLowerCase());
        }
        List<Bug> result = new ArrayList<Bug>();
        for (String id : bugIds) {
            // Checked between ids; records already read are still returned.
            if (isAborted()) {
                break;
            }
            Bug bug = null;
            for (int t = 0; t < recordTypes.size() && bug == null; t++) {
                String recordType = recordTypes.get(t);
                Answer answer = call("GET", recordPath(id, recordType, null), null, null);
                if (answer.isOk()) {
                    // fields() lower-cases field names, so configured field names must be lower
                    // case to match. A field that is absent gives null in the Bug.
                    Map<String, String> fields = fields(json(answer.body));
                    Map<String, String> config = typeDefToTypeDefConfig.get(recordType);
                    bug = new Bug(id, fields.get(field(config, "name", "headline")), recordType,
                            fields.get(field(config, "status", "state")),
                            fields.get(field(config, "description", "description")));
                }
                else if (answer.status != 404) {
                    throw new CommandException("Server answered status " + answer.status + " for record " + id
                            + ": " + shorten(answer.body));
                }
            }
            if (bug == null) {
                // An id found under no type is only printed and is left out of the result.
                println("Record " + id + " not found");
            }
            else {
                result.add(bug);
            }
        }
        return result.toArray(new Bug[result.size()]);
    }

    private static String field(Map<String, String> config, String key, String fallback) {
        // A missing configuration or key falls back to the default. For example, config {"name":
        // "title"} gives "title" for name and "state" for status.
        String name = config == null ? null : config.get(key);
        return name == null ? fallback : name;
    }
}
