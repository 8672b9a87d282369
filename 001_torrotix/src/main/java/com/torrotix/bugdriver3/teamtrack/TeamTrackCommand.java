package com.torrotix.bugdriver3.teamtrack;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.CommandException;

import java.net.HttpURLConnection;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the TeamTrack commands, which use the server's JSON REST interface below the server
 * URL: items under /rest/items/{display id}, new items under /rest/projects/{project}/items.
 * With basic authentication off, the credentials go in the AlternateUser and AlternatePassword
 * headers instead.
 */
public abstract class TeamTrackCommand extends BugServerCommand {

    private static final long serialVersionUID = 1L;

    private boolean basicAuthentication = true;

    protected TeamTrackCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setBasicAuthentication(boolean basicAuthentication) {
        this.basicAuthentication = basicAuthentication;
    }

    @Override
    protected boolean isHttpBasicAuthentication() {
        return basicAuthentication;
    }

    @Override
    protected void addHttpHeaders(HttpURLConnection conn) {
        if (!basicAuthentication && getHttpUserName() != null) {
            conn.setRequestProperty("AlternateUser", getHttpUserName());
            conn.setRequestProperty("AlternatePassword", getHttpPassword() == null ? "" : getHttpPassword());
        }
    }

    protected static String itemPath(String id) {
        return "/rest/items/" + enc(id);
    }

    protected static Bug toBug(JSONObject item) {
        return new Bug(item.optString("id", null), item.optString("title", null), item.optString("type", null),
                item.optString("state", null), item.optString("description", null));
    }
}
