/*
 * Holds the server address, login and extra fields shared by the Bugzilla commands, and passes
 * them to HttpServerCommand through its overrides. The login goes in headers rather than HTTP
 * basic authentication. Subclasses build JSON request bodies with body, which adds the additional
 * form fields to every request.
 */
package com.torrotix.bugdriver3.bugzilla;

import com.torrotix.bugdriver3.HttpServerCommand;
import com.torrotix.command.CommandException;

import java.net.HttpURLConnection;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the Bugzilla commands. They use the Bugzilla REST API (/rest/bug), sending the
 * credentials in the X-BUGZILLA-LOGIN and X-BUGZILLA-PASSWORD headers.
 */
public abstract class BugzillaCommand extends HttpServerCommand {

    private static final long serialVersionUID = 1L;

    private String serverUrl;
    private String username;
    private String password;
    private String[] additionalFormFields = new String[0];

    protected BugzillaCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @param additionalFormFields "name=value" entries sent as extra fields of the request
     */
    public void setAdditionalFormFields(String[] additionalFormFields) {
        // The array is cloned, and null becomes an empty array, so body can loop over it without a
        // check.
        this.additionalFormFields = additionalFormFields == null ? new String[0] : additionalFormFields.clone();
    }

    @Override
    protected String getHttpBaseUrl() {
        return serverUrl;
    }

    @Override
    protected String getHttpUserName() {
        return username;
    }

    @Override
    protected String getHttpPassword() {
        return password;
    }

    @Override
    protected boolean isHttpBasicAuthentication() {
        // Basic authentication is off; addHttpHeaders sends the login instead.
        return false;
    }

    @Override
    protected void addHttpHeaders(HttpURLConnection conn) {
        // Without a username, no login headers are sent. With a username, a null password goes as
        // an empty header.
        if (username != null) {
            conn.setRequestProperty("X-BUGZILLA-LOGIN", username);
            conn.setRequestProperty("X-BUGZILLA-PASSWORD", password == null ? "" : password);
        }
    }

    /**
     * Puts the values and the additional form fields into a JSON request body; null values are
     * left out.
     */
    protected String body(String... namesAndValues) throws CommandException {
        try {
            JSONObject result = new JSONObject();
            // Arguments come as name and value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException at the last name. For example, body("comment", null)
            // gives {} plus the extra fields.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (namesAndValues[i + 1] != null) {
                    result.put(namesAndValues[i], namesAndValues[i + 1]);
                }
            }
            // Extra fields are put after the named values, so one with the same name replaces the
            // named value. Entries with no '=', or nothing before it, are skipped. For example,
            // "keywords =x" adds keywords with the value "x".
            for (String field : additionalFormFields) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    result.put(field.substring(0, eq).trim(), field.substring(eq + 1));
                }
            }
            return result.toString();
        }
        catch (JSONException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }
}
