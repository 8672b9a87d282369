/*
 * Shared plumbing for the JIRA commands: the configured version string decides between REST and
 * XML-RPC, and both get issue reads. isLegacy drives that choice and also turns HTTP basic
 * authentication off for XML-RPC, where a jira1.login token is passed as the first call argument
 * instead. rpc encodes its arguments with rpcValue, posts a methodCall, turns a fault into a
 * CommandException and decodes the reply with rpcParse. A legacy command logs in once with
 * rpcLogin and reuses the token for its later calls.
 */
package com.torrotix.bugdriver3.jira;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;
import org.jdom.Element;

/**
 * Base of the JIRA commands. Servers of version 5 and later are spoken to through the REST API
 * (/rest/api/2); older servers through the XML-RPC interface (/rpc/xmlrpc, methods jira1.*),
 * which has no workflow actions.
 */
public abstract class JiraCommand extends BugServerCommand {

    private static final long serialVersionUID = 1L;

    private static final String[] SUPPORTED_VERSIONS = {"3.6.5", "4.0", "5.0", "6.0", "7.0", "8.0"};

    /**
     * @return the JIRA versions these commands can talk to
     */
    public static String[] getSupportedVersions() {
        return SUPPORTED_VERSIONS;
    }

    /**
     * Defaults to 3.6.5, so a command whose version is never set uses XML-RPC.
     */
    private String version = "3.6.5";

    protected JiraCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return true when the server is older than 5.0 and has only the XML-RPC interface
     */
    protected boolean isLegacy() {
        // Only the part before the first dot counts: "4.0" gives 4 and is legacy, "5.0" gives 5
        // and is not, and "7" gives 7. A null, blank or non-numeric major such as "x.1" makes
        // parseInt fail and counts as not legacy, so REST is used.
        String v = version == null ? "" : version.trim();
        int dot = v.indexOf('.');
        try {
            return Integer.parseInt(dot < 0 ? v : v.substring(0, dot)) < 5;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    //----------------------------------------------------------------------------------------------
    // REST
    //----------------------------------------------------------------------------------------------

    protected static final String REST = "/rest/api/2";

    protected Bug restGetIssue(String key) throws CommandException {
        // Asks only for the four fields the Bug needs. The key the server reports wins over the
        // one asked for, and a missing fields object is replaced by an empty one so the lookups
        // still run.
        JSONObject issue = json(requestIssue(key, "GET", REST + "/issue/" + enc(key)
                + "?fields=summary,issuetype,status,description", null, null));
        JSONObject fields = issue.optJSONObject("fields");
        if (fields == null) {
            fields = new JSONObject();
        }
        return new Bug(issue.optString("key", key), jsonString(fields, "summary"),
                jsonString(fields, "issuetype.name"), jsonString(fields, "status.name"),
                jsonString(fields, "description"));
    }

    //----------------------------------------------------------------------------------------------
    // XML-RPC
    //----------------------------------------------------------------------------------------------

    /**
     * Calls a jira1 method; string arguments are sent as strings, maps as structs.
     * @return the answer's value: a String, or a Map for a struct
     */
    protected Object rpc(String method, Object... args) throws CommandException {
        // Builds methodCall, methodName jira1.<method> and params, with one param per argument in
        // call order.
        Element call = new Element("methodCall");
        call.addContent(new Element("methodName").setText("jira1." + method));
        Element params = new Element("params");
        call.addContent(params);
        for (Object arg : args) {
            params.addContent(new Element("param").addContent(rpcValue(arg)));
        }
        Element answer = xml(request("POST", "/rpc/xmlrpc", "text/xml", xmlText(call)));
        // A fault's struct gives its faultString as the exception text. If the fault value is not
        // a struct, its whole parsed value is used.
        Element fault = answer.getChild("fault");
        if (fault != null) {
            Object detail = rpcParse(fault.getChild("value"));
            Object message = detail instanceof Map ? ((Map<?, ?>) detail).get("faultString") : detail;
            throw new CommandException("JIRA " + method + " failed: " + message);
        }
        return rpcParse(answer.getChild("params").getChild("param").getChild("value"));
    }

    protected String rpcLogin() throws CommandException {
        // The cast assumes login answers with a plain string token. The credentials go in the call
        // because basic authentication is off for legacy servers.
        return (String) rpc("login", getHttpUserName(), getHttpPassword());
    }

    /**
     * Basic authentication is on exactly when REST is used, so it follows setVersion.
     */
    @Override
    protected boolean isHttpBasicAuthentication() {
        // the XML-RPC interface takes the credentials through jira1.login
        return !isLegacy();
    }

    /**
     * @return the issue, or null when the server has no issue with that key
     */
    protected Bug rpcGetIssue(String token, String key) throws CommandException {
        Map<?, ?> issue;
        try {
            issue = (Map<?, ?>) rpc("getIssue", token, key);
        }
        catch (CommandException e) {
            // Only a fault whose text looks like a missing issue becomes null. Any other failure
            // still propagates.
            if (isNotFound(e)) {
                return null;
            }
            throw e;
        }
        return new Bug((String) issue.get("key"), (String) issue.get("summary"),
                (String) issue.get("type"), (String) issue.get("status"), (String) issue.get("description"));
    }

    protected static boolean isNotFound(CommandException e) {
        // String.valueOf turns a null message into "null", so this check cannot throw. Matching
        // ignores case, e.g. "Issue ABC-1 does not exist" counts as not found.
        String message = String.valueOf(e.getMessage()).toLowerCase();
        return message.contains("does not exist") || message.contains("not found")
                || message.contains("no issue");
    }

    /**
     * Maps become structs with one member per non-null entry, in the map's iteration order, and
     * nested values are encoded recursively. Anything else is sent as a string, with null as an
     * empty string. So a create map without an assignee has no assignee member at all.
     */
    private static Element rpcValue(Object arg) {
        Element value = new Element("value");
        if (arg instanceof Map) {
            Element struct = new Element("struct");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) arg).entrySet()) {
                if (entry.getValue() != null) {
                    Element member = new Element("member");
                    member.addContent(new Element("name").setText(String.valueOf(entry.getKey())));
                    member.addContent(rpcValue(entry.getValue()));
                    struct.addContent(member);
                }
            }
            value.addContent(struct);
        }
        else {
            value.addContent(new Element("string").setText(arg == null ? "" : String.valueOf(arg)));
        }
        return value;
    }

    private static Object rpcParse(Element value) {
        if (value == null) {
            return null;
        }
        List<?> children = value.getChildren();
        // An untyped value element is a string by XML-RPC rules, so its text is returned as is.
        if (children.isEmpty()) {
            return value.getText();
        }
        Element typed = (Element) children.get(0);
        // Members keep their order in a LinkedHashMap. A repeated name keeps the last value.
        if ("struct".equals(typed.getName())) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            for (Object m : typed.getChildren("member")) {
                Element member = (Element) m;
                result.put(member.getChildText("name"), rpcParse(member.getChild("value")));
            }
            return result;
        }
        if ("array".equals(typed.getName())) {
            List<Object> result = new ArrayList<Object>();
            Element data = typed.getChild("data");
            if (data != null) {
                for (Object v : data.getChildren("value")) {
                    result.add(rpcParse((Element) v));
                }
            }
            return result;
        }
        // Any other type, such as int or boolean, comes back as its text, unconverted.
        return typed.getText();
    }
}
