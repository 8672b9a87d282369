package com.torrotix.bugdriver3.rally;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.HttpServerCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the Rally commands, which use the Rally web services API (/webservice/v2.0) with basic
 * authentication. Writes carry the security token that /security/authorize hands out. An artifact
 * is named by its ObjectID (digits only) or by its FormattedID (such as DE42).
 */
public abstract class RallyCommand extends HttpServerCommand {

    private static final long serialVersionUID = 1L;

    protected static final String WSAPI = "/webservice/v2.0";

    private String baseUrl;
    private String username;
    private String password;

    protected RallyCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    protected String getHttpBaseUrl() {
        return baseUrl;
    }

    @Override
    protected String getHttpUserName() {
        return username;
    }

    @Override
    protected String getHttpPassword() {
        return password;
    }

    /**
     * @return the security token for writes
     */
    protected String authorize() throws CommandException {
        JSONObject result = json(request("GET", WSAPI + "/security/authorize", null, null))
                .optJSONObject("OperationResult");
        String token = result == null ? null : result.optString("SecurityToken", null);
        if (token == null) {
            throw new CommandException("Rally did not grant a security token");
        }
        return token;
    }

    /**
     * Sends a write and checks the Errors list of its result.
     * @return the result object (CreateResult or OperationResult)
     */
    protected JSONObject write(String path, String token, JSONObject body) throws CommandException {
        String sep = path.indexOf('?') < 0 ? "?" : "&";
        JSONObject answer = json(request("POST", path + sep + "key=" + enc(token), "application/json",
                body.toString()));
        JSONObject result = answer.optJSONObject("CreateResult");
        if (result == null) {
            result = answer.optJSONObject("OperationResult");
        }
        JSONArray errors = result == null ? null : result.optJSONArray("Errors");
        if (errors != null && errors.length() > 0) {
            throw new CommandException("Rally refused the request: " + errors.optString(0));
        }
        return result;
    }

    /**
     * @return the artifact with the id, or null when Rally has none
     */
    protected JSONObject findArtifact(String id) throws CommandException {
        String field = id != null && id.matches("\\d+") ? "ObjectID" : "FormattedID";
        String query = "(" + field + " = \"" + id + "\")";
        JSONObject result = json(request("GET", WSAPI + "/artifact?query=" + enc(query)
                + "&fetch=ObjectID,FormattedID,Name,State,ScheduleState,Description", null, null))
                .optJSONObject("QueryResult");
        JSONArray results = result == null ? null : result.optJSONArray("Results");
        return results == null || results.length() == 0 ? null : results.optJSONObject(0);
    }

    protected JSONObject requireArtifact(String id) throws CommandException {
        JSONObject artifact = findArtifact(id);
        if (artifact == null) {
            throw new CommandException("Could not locate issue with id " + id);
        }
        return artifact;
    }

    /**
     * @return the path of the artifact below the base URL, such as /webservice/v2.0/defect/123
     */
    protected static String refPath(JSONObject artifact) {
        return WSAPI + "/" + artifact.optString("_type").toLowerCase() + "/" + artifact.optString("ObjectID");
    }

    protected static Bug toBug(String id, JSONObject artifact) {
        String status = jsonString(artifact, "State");
        if (status == null) {
            status = jsonString(artifact, "ScheduleState");
        }
        String formattedId = jsonString(artifact, "FormattedID");
        return new Bug(id != null ? id : formattedId, jsonString(artifact, "Name"),
                jsonString(artifact, "_type"), status, jsonString(artifact, "Description"));
    }
}
