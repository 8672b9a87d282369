package com.torrotix.bugdriver3;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Shared base of the commands that talk to an issue tracker or lab server over HTTP. A subclass
 * names the server's base URL and credentials; this class sends the requests (basic
 * authentication unless the subclass says otherwise, a session cookie kept between the requests
 * of one execution) and parses the answers.
 */
public abstract class HttpServerCommand extends Command {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(HttpServerCommand.class);

    /** The connection in use, so that abort can break off a request. */
    private transient volatile HttpURLConnection connection;

    /** Cookie the server set during this execution, sent back with the later requests. */
    private transient String sessionCookie;

    /**
     * An answer of the server: its status code and its body as text.
     */
    protected static class Answer {
        public final int status;
        public final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public boolean isOk() {
            return status >= 200 && status < 300;
        }
    }

    protected HttpServerCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return the resolved base URL of the server; a URL without a scheme is taken as http
     */
    protected abstract String getHttpBaseUrl();

    protected abstract String getHttpUserName();

    protected abstract String getHttpPassword();

    /**
     * @return connect and read timeout in milliseconds
     */
    protected int getHttpTimeout() {
        return 60000;
    }

    /**
     * @return read timeout in milliseconds, 0 for none; the connect timeout by default
     */
    protected int getHttpReadTimeout() {
        return getHttpTimeout();
    }

    /**
     * @return true to send the credentials as basic authentication with every request
     */
    protected boolean isHttpBasicAuthentication() {
        return true;
    }

    /**
     * Lets a subclass add its own headers, such as credentials of another scheme.
     */
    protected void addHttpHeaders(HttpURLConnection conn) {
    }

    @Override
    public void abort() throws CommandException {
        super.abort();
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Joins the base URL and a path that starts with a slash.
     */
    protected String url(String path) throws CommandException {
        String base = getHttpBaseUrl();
        if (base == null || base.trim().length() == 0) {
            throw new CommandException("No server URL was set");
        }
        base = base.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "http://" + base;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    /**
     * Sends one request and returns the answer whatever its status.
     * @param method GET, POST, PUT, DELETE or PATCH (sent as POST with a method override header)
     * @param path the path below the base URL, with its query
     * @param contentType the type of the body, or null for none
     * @param body the body, or null for none
     */
    protected Answer call(String method, String path, String contentType, String body)
    throws CommandException {
        if (isAborted()) {
            throw new CommandException("Command was aborted");
        }
        String target = url(path);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            connection = conn;
            conn.setConnectTimeout(getHttpTimeout());
            conn.setReadTimeout(getHttpReadTimeout());
            conn.setInstanceFollowRedirects(true);
            if ("PATCH".equals(method)) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            }
            else {
                conn.setRequestMethod(method);
            }
            conn.setRequestProperty("Accept", "application/json, application/xml, text/xml, */*");
            if (isHttpBasicAuthentication() && getHttpUserName() != null) {
                String pass = getHttpPassword() == null ? "" : getHttpPassword();
                String token = getHttpUserName() + ":" + pass;
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeBase64String(token.getBytes(StandardCharsets.UTF_8)));
            }
            if (sessionCookie != null) {
                conn.setRequestProperty("Cookie", sessionCookie);
            }
            addHttpHeaders(conn);
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                }
                finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String c : header.getValue()) {
                        if (cookie.length() > 0) {
                            cookie.append("; ");
                        }
                        int semi = c.indexOf(';');
                        cookie.append(semi < 0 ? c : c.substring(0, semi));
                    }
                }
            }
            if (cookie.length() > 0) {
                sessionCookie = cookie.toString();
            }
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in);
            log.debug(method + " " + target + " answered " + status);
            return new Answer(status, text);
        }
        catch (IOException e) {
            if (isAborted()) {
                throw new CommandException("Command was aborted");
            }
            throw new CommandException("Unable to reach " + target + ": " + e.getMessage(), e);
        }
        finally {
            connection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends one request and returns the body of a successful answer.
     * @throws CommandException when the server answers with an error status
     */
    protected String request(String method, String path, String contentType, String body)
    throws CommandException {
        Answer answer = call(method, path, contentType, body);
        if (!answer.isOk()) {
            throw new CommandException("Server answered " + method + " " + path + " with status "
                    + answer.status + ": " + shorten(answer.body));
        }
        return answer.body;
    }

    /**
     * Like request, but a 404 answer means that the issue does not exist.
     */
    protected String requestIssue(String issueId, String method, String path, String contentType,
            String body)
    throws CommandException {
        Answer answer = call(method, path, contentType, body);
        if (answer.status == 404) {
            throw new CommandException("Could not locate issue with id " + issueId);
        }
        if (!answer.isOk()) {
            throw new CommandException("Server answered " + method + " " + path + " with status "
                    + answer.status + ": " + shorten(answer.body));
        }
        return answer.body;
    }

    /**
     * Reads one issue with a GET, for the commands that read several: a 404 answer means that the
     * issue does not exist, which the output notes.
     * @param noun what the server calls an issue (such as "work item"), for the messages
     * @return the body of the answer, or null when the issue does not exist
     * @throws CommandException when the server answers with another error status
     */
    protected String getIssueOrNull(String path, String issueId, String noun) throws CommandException {
        String result = null;
        Answer answer = call("GET", path, null, null);
        if (answer.status == 404) {
            println(Character.toUpperCase(noun.charAt(0)) + noun.substring(1) + " " + issueId + " not found");
        }
        else if (!answer.isOk()) {
            throw new CommandException("Server answered status " + answer.status + " for " + noun + " "
                    + issueId + ": " + shorten(answer.body));
        }
        else {
            result = answer.body;
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // helpers for the subclasses
    //----------------------------------------------------------------------------------------------

    protected static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static JSONObject json(String text) throws CommandException {
        try {
            return new JSONObject(text);
        }
        catch (JSONException e) {
            throw new CommandException("Unexpected answer from server: " + shorten(text), e);
        }
    }

    protected static JSONArray jsonArray(String text) throws CommandException {
        try {
            return new JSONArray(text);
        }
        catch (JSONException e) {
            throw new CommandException("Unexpected answer from server: " + shorten(text), e);
        }
    }

    /**
     * @return the string at the dotted path in the object (e.g. "status.name"), or null
     */
    protected static String jsonString(JSONObject obj, String path) {
        String[] parts = path.split("\\.");
        JSONObject current = obj;
        for (int i = 0; i < parts.length - 1 && current != null; i++) {
            current = current.optJSONObject(parts[i]);
        }
        if (current == null || current.isNull(parts[parts.length - 1])) {
            return null;
        }
        return current.optString(parts[parts.length - 1], null);
    }

    /**
     * @return a JSON object of the names and values; null values are left out
     */
    protected static JSONObject obj(Object... namesAndValues) throws CommandException {
        try {
            JSONObject result = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (namesAndValues[i + 1] != null) {
                    result.put((String) namesAndValues[i], namesAndValues[i + 1]);
                }
            }
            return result;
        }
        catch (JSONException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }

    protected static Element xml(String text) throws CommandException {
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(new StringReader(text)).getRootElement();
        }
        catch (JDOMException e) {
            throw new CommandException("Unexpected answer from server: " + shorten(text), e);
        }
        catch (IOException e) {
            throw new CommandException("Unexpected answer from server: " + shorten(text), e);
        }
    }

    protected static String xmlText(Element root) {
        return new XMLOutputter(Format.getCompactFormat()).outputString(new Document(root));
    }

    protected static String shorten(String text) {
        if (text == null) {
            return "";
        }
        return text.length() > 500 ? text.substring(0, 500) + "..." : text;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally {
            in.close();
        }
    }
}
