package com.torrotix.bugdriver3.tfs;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the TFS commands, which use the work item REST API (_apis/wit, api-version 1.0) of the
 * collection the server URL names, with basic authentication. Changes are JSON patch documents.
 */
public abstract class TfsCommand extends BugServerCommand {

    private static final long serialVersionUID = 1L;

    protected static final String API_VERSION = "api-version=1.0";

    protected static final String PATCH_TYPE = "application/json-patch+json";

    /** The version the server settings name; every version is spoken to through the same REST API. */
    private String tfsVersion;

    protected TfsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setTfsVersion(String tfsVersion) {
        this.tfsVersion = tfsVersion;
    }

    protected static String itemPath(String id) {
        return "/_apis/wit/workitems/" + enc(id) + "?" + API_VERSION;
    }

    /**
     * @return a JSON patch that sets the given fields; null values are left out
     */
    protected static String patch(String... fieldsAndValues) throws CommandException {
        try {
            JSONArray result = new JSONArray();
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                if (fieldsAndValues[i + 1] != null) {
                    JSONObject op = new JSONObject();
                    op.put("op", "add");
                    op.put("path", "/fields/" + fieldsAndValues[i]);
                    op.put("value", fieldsAndValues[i + 1]);
                    result.put(op);
                }
            }
            return result.toString();
        }
        catch (JSONException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }

    protected static Bug toBug(JSONObject item) {
        JSONObject fields = item.optJSONObject("fields");
        if (fields == null) {
            fields = new JSONObject();
        }
        return new Bug(item.optString("id"), fields.optString("System.Title", null),
                fields.optString("System.WorkItemType", null), fields.optString("System.State", null),
                fields.optString("System.Description", null));
    }
}
