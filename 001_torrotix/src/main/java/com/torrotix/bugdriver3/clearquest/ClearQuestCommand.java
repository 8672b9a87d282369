package com.torrotix.bugdriver3.clearquest;

import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.CommandException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the ClearQuest commands, which use the ClearQuest Web REST API
 * (/cqweb/restapi/{schema repository}/{database}/RECORD) in JSON, with basic authentication.
 * A record's fields travel as a list of {FieldName, CurrentValue}.
 */
public abstract class ClearQuestCommand extends BugServerCommand {

    private static final long serialVersionUID = 1L;

    protected static final String DEFECT = "Defect";

    private String database;
    private String schema;

    protected ClearQuestCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * @param id the record id, or null for the record collection
     */
    protected String recordPath(String id, String recordType, String extraQuery) {
        return "/cqweb/restapi/" + enc(schema) + "/" + enc(database) + "/RECORD"
                + (id == null ? "" : "/" + enc(id)) + "?format=JSON&recordType=" + enc(recordType)
                + (extraQuery == null ? "" : "&" + extraQuery);
    }

    /**
     * @return the record's fields by their name in lower case
     */
    protected static Map<String, String> fields(JSONObject record) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        JSONArray fields = record.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field != null) {
                result.put(field.optString("FieldName").toLowerCase(),
                        field.isNull("CurrentValue") ? null : field.optString("CurrentValue"));
            }
        }
        return result;
    }

    /**
     * @return a request body that sets the given fields; null values are left out
     */
    protected static String body(String... namesAndValues) throws CommandException {
        try {
            JSONArray fields = new JSONArray();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (namesAndValues[i + 1] != null) {
                    JSONObject field = new JSONObject();
                    field.put("FieldName", namesAndValues[i]);
                    field.put("CurrentValue", namesAndValues[i + 1]);
                    fields.put(field);
                }
            }
            return new JSONObject().put("fields", fields).toString();
        }
        catch (JSONException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }

    /**
     * Runs an action (Modify, Resolve, ...) on a defect record with the given field values.
     */
    protected void runAction(String id, String action, String... namesAndValues) throws CommandException {
        requestIssue(id, "PUT", recordPath(id, DEFECT, "operation=Edit&actionName=" + enc(action)),
                "application/json", body(namesAndValues));
    }
}
