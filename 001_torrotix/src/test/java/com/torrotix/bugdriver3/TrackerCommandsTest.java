/*
 * Drives the tracker and lab command classes end to end over real HTTP. startServer binds a fresh
 * HttpServer before each test, every test fills answers and then runs commands pointed at baseUrl,
 * and stopServer frees the port afterwards. The handler thread appends to requests, headers and
 * bodies in arrival order, so index i in all three lists describes the same request and the
 * assertions address calls by that index. Because answers is scanned in insertion order and the
 * first matching key wins, a more specific key has to be put before any shorter key that is its
 * prefix.
 */
package com.torrotix.bugdriver3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.bugdriver3.bugzilla.BugzillaBug;
import com.torrotix.bugdriver3.bugzilla.BugzillaGetBugDetailsCommand;
import com.torrotix.bugdriver3.jira.JiraAddIssueCommentCommand;
import com.torrotix.bugdriver3.jira.JiraCreateIssueCommand;
import com.torrotix.bugdriver3.jira.JiraGetIssueDetailsCommand;
import com.torrotix.bugdriver3.mqc.QualityCenterBug;
import com.torrotix.bugdriver3.mqc.QualityCenterDefectDetailsCommand;
import com.torrotix.bugdriver3.rally.RallyUpdateIssueDetailsCommand;
import com.torrotix.bugdriver3.tfs.TfsUpdateStateCommand;
import com.torrotix.bugdriver3.tracker.TrackerQueryForRevisionsCommand;
import com.torrotix.bugdriver3.versionone.VersionOneDefectDetailsCommand;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.infrastructuredriver3.labmanager.VMWareLabManagerDeployConfigurationCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the tracker and lab commands against a scripted HTTP server on a loopback port: each
 * answer is chosen by method and path, and each request is recorded for the checks.
 */
public class TrackerCommandsTest {

    /**
     * Created anew before each test on a loopback port the system picks, and stopped after it.
     */
    private HttpServer server;
    /**
     * The base address of the running server; every command in the tests is pointed at it.
     */
    private String baseUrl;

    /**
     * "METHOD path?query" prefix, optionally followed by "|" and a text the request body must
     * contain, to {status, body, Set-Cookie value}
     */
    private final Map<String, String[]> answers = new LinkedHashMap<String, String[]>();

    /** "METHOD path?query" of each request, then its headers and body */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Headers and bodies sit at the same index as the request key in requests; the lists are
     * synchronized because the server's handler thread appends to them.
     */
    private final List<Map<String, List<String>>> headers = Collections.synchronizedList(new ArrayList<Map<String, List<String>>>());
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 asks for the default, so runs do
        // not clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at / receives every path, so unmatched calls are still recorded and
        // answered.
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The raw path and query keep the percent-encoding as sent, so keys must be
                // written encoded, e.g. /projects/Web%20Shop/... or where=Number%3D%27...
                String uri = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
                String key = exchange.getRequestMethod() + " " + uri;
                requests.add(key);
                // The server normalizes header names to an upper-case first letter and a
                // lower-case rest, which is why lookups use forms like Content-type and
                // X-http-method-override.
                headers.add(new LinkedHashMap<String, List<String>>(exchange.getRequestHeaders()));
                // The body is read before answering, both to record it and because keys with body
                // text need it for matching.
                String body = read(exchange.getRequestBody());
                bodies.add(body);
                // Default when no key matches: a 404 with an empty JSON object, which the missing
                // Jira issues rely on.
                String[] answer = {"404", "{}"};
                for (Map.Entry<String, String[]> entry : answers.entrySet()) {
                    // Limit 2 splits only at the first bar: "POST /rpc/xmlrpc|jira1.login" gives
                    // the prefix "POST /rpc/xmlrpc" and the body text "jira1.login"; a key without
                    // a bar gives one element and matches on its prefix alone.
                    String[] match = entry.getKey().split("\\|", 2);
                    if (key.startsWith(match[0]) && (match.length == 1 || body.contains(match[1]))) {
                        answer = entry.getValue();
                        break;
                    }
                }
                // Only three-element answers set a cookie, as the Quality Center authentication
                // answer does.
                if (answer.length > 2) {
                    exchange.getResponseHeaders().add("Set-Cookie", answer[2]);
                }
                byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the string length; an empty body gives
                // 0, which this server API treats as a chunked response of any length, here ended
                // with nothing written.
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Reads until read returns -1, so the whole body is collected, then decodes it as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Sets URL, user and password on any BugServerCommand and returns the same object, so
     * construction and setup fit on one line; commands with plain string setters are set up by
     * hand instead.
     */
    private <T extends BugServerCommand> T configure(T command) {
        command.setServerUrl(new VString(baseUrl));
        command.setUserName(new VString("ann"));
        command.setPassword(new VString("secret"));
        return command;
    }

    /**
     * First value of the named header on the request at that index, or null if it was not sent;
     * the name must be in the server's normalized spelling.
     */
    private String header(int request, String name) {
        List<String> values = headers.get(request).get(name);
        return values == null ? null : values.get(0);
    }

    @Test
    public void jiraRestCreatesReadsAndReportsMissingIssues() throws Exception {
        // Put before the shorter POST /rest/api/2/issue key: since the first matching prefix wins,
        // the comment call for NOPE-1 would otherwise get the 201 create answer.
        answers.put("POST /rest/api/2/issue/NOPE-1/comment", new String[] {"404", "{}"});
        answers.put("POST /rest/api/2/issue", new String[] {"201", "{\"id\":\"10\",\"key\":\"PRJ-7\"}"});
        answers.put("GET /rest/api/2/issue/PRJ-7", new String[] {"200", "{\"key\":\"PRJ-7\",\"fields\":{"
            + "\"summary\":\"Crash\",\"issuetype\":{\"name\":\"Bug\"},\"status\":{\"name\":\"Open\"},\"description\":\"d\"}}"});

        JiraCreateIssueCommand create = configure(new JiraCreateIssueCommand(new HashSet<String>()));
        create.setVersion("7.0");
        create.setIssueProject("PRJ");
        create.setSummary("Crash");
        create.setDescription("d");
        assertEquals("PRJ-7", create.execute());
        assertEquals("POST /rest/api/2/issue", requests.get(0));
        assertTrue(bodies.get(0).contains("\"key\":\"PRJ\""));
        // Credentials are sent as HTTP Basic authentication built from the user and password set
        // in configure.
        assertEquals("Basic YW5uOnNlY3JldA==", header(0, "Authorization"));

        JiraGetIssueDetailsCommand details = configure(new JiraGetIssueDetailsCommand(new HashSet<String>()));
        details.setVersion("7.0");
        details.addBugId("PRJ-7");
        // GONE-1 has no answer, so it gets the default 404; the result holds only PRJ-7, so an
        // issue that is not found is left out rather than failing the command.
        details.addBugId("GONE-1");
        Bug[] bugs = (Bug[]) details.execute();
        assertEquals(1, bugs.length);
        assertEquals("PRJ-7", bugs[0].getId());
        assertEquals("Bug", bugs[0].getType());
        assertEquals("Open", bugs[0].getStatus());

        JiraAddIssueCommentCommand comment = configure(new JiraAddIssueCommentCommand(new HashSet<String>()));
        comment.setVersion("7.0");
        comment.setBugId("NOPE-1");
        comment.setCommentBody("fixed");
        // The comment call gets a 404 and must throw, unlike the details command above.
        try {
            comment.execute();
            fail("a missing issue must fail");
        }
        catch (CommandException e) {
            assertTrue(e.getMessage().startsWith("Could not locate issue with id"));
        }
    }

    @Test
    public void jiraBeforeVersionFiveUsesXmlRpc() throws Exception {
        // Both calls go to the same path, so the text after the bar picks the answer by the
        // XML-RPC method name in the body.
        answers.put("POST /rpc/xmlrpc|jira1.login", new String[] {"200",
            "<methodResponse><params><param><value>token</value></param></params></methodResponse>"});
        answers.put("POST /rpc/xmlrpc|jira1.getIssue", new String[] {"200", "<methodResponse><params><param><value><struct>"
            + "<member><name>key</name><value><string>OLD-3</string></value></member>"
            + "<member><name>summary</name><value>Old bug</value></member>"
            + "</struct></value></param></params></methodResponse>"});
        JiraGetIssueDetailsCommand details = configure(new JiraGetIssueDetailsCommand(new HashSet<String>()));
        // A version below five must send XML-RPC instead of REST.
        details.setVersion("3.6.5");
        details.addBugId("OLD-3");
        Bug[] bugs = (Bug[]) details.execute();
        // Exactly two requests: the login first, then getIssue carrying the token the login
        // returned.
        assertEquals(2, requests.size());
        assertTrue(bodies.get(0).contains("<methodName>jira1.login</methodName>"));
        assertTrue(bodies.get(1).contains("<methodName>jira1.getIssue</methodName>"));
        assertTrue(bodies.get(1).contains("<string>token</string>"));
        assertEquals("OLD-3", bugs[0].getId());
        assertEquals("Old bug", bugs[0].getName());
    }

    @Test
    public void bugzillaAndTrackerParseTheirListings() throws Exception {
        answers.put("GET /rest/bug?id=5", new String[] {"200",
            "{\"bugs\":[{\"id\":5,\"summary\":\"Leak\",\"priority\":\"P1\",\"status\":\"NEW\"}]}"});
        answers.put("GET /rest/bug/5/comment", new String[] {"200",
            "{\"bugs\":{\"5\":{\"comments\":[{\"text\":\"first\",\"creator\":\"ann\"},{\"text\":\"second\"}]}}}"});
        // The project name Web Shop has a space, so the key holds its encoded form %20 as it
        // arrives in the path.
        answers.put("GET /projects/Web%20Shop/queries/Ready/revisions", new String[] {"200",
            "{\"revisions\":[{\"issue\":\"12\",\"file\":\"src/A.java\",\"revision\":\"1.4\"},"
            + "{\"issue\":\"12\",\"file\":\"src/B.java\",\"revision\":\"1.2\"}]}"});

        // This command takes plain string settings, so configure is not used.
        BugzillaGetBugDetailsCommand bugzilla = new BugzillaGetBugDetailsCommand(new HashSet<String>());
        bugzilla.setServerUrl(baseUrl);
        bugzilla.setUsername("ann");
        bugzilla.setPassword("secret");
        bugzilla.addtBugId("5");
        @SuppressWarnings("unchecked")
        List<BugzillaBug> bugs = (List<BugzillaBug>) bugzilla.execute();
        assertEquals("Leak", bugs.get(0).getName());
        assertEquals("first", bugs.get(0).getComments().get(0).getText());
        // Both comments are kept even though the second has no creator.
        assertEquals(2, bugs.get(0).getComments().size());
        // The login reaches the server as a header, looked up here in its normalized spelling.
        assertEquals("ann", header(0, "X-bugzilla-login"));

        TrackerQueryForRevisionsCommand query = new TrackerQueryForRevisionsCommand(new HashSet<String>());
        query.setServerName(baseUrl);
        query.setProjectName("Web Shop");
        query.setUsername("ann");
        query.setPassword("secret");
        query.setQueryName("Ready");
        IssueFileAssociationMap map = (IssueFileAssociationMap) query.execute();
        // Two files under the same issue give one issue id, with src/B.java mapped to its revision
        // 1.2.
        assertEquals(Collections.singleton("12"), map.getIssueIds());
        assertEquals("1.2", map.getFileRevisions("12").get("src/B.java"));
    }

    @Test
    public void xmlTrackersParseAssetsAndKeepTheSessionCookie() throws Exception {
        // The key ends at where=, so it matches the query whatever clause follows; the clause
        // itself is checked afterwards.
        answers.put("GET /rest-1.v1/Data/Defect?where=", new String[] {"200", "<Assets total=\"1\">"
            + "<Asset id=\"Defect:1042\"><Attribute name=\"Number\">D-01042</Attribute>"
            + "<Attribute name=\"Name\">Slow page</Attribute><Attribute name=\"Status.Name\">Done</Attribute>"
            + "</Asset></Assets>"});
        // The authentication answer has an empty body and sets a session cookie with a Path
        // attribute.
        answers.put("GET /authentication-point/authenticate", new String[] {"200", "", "LWSSO_COOKIE_KEY=abc; Path=/"});
        answers.put("GET /rest/domains/DEFAULT/projects/Shop/defects/3", new String[] {"200",
            "<Entity Type=\"defect\"><Fields><Field Name=\"id\"><Value>3</Value></Field>"
            + "<Field Name=\"name\"><Value>Typo</Value></Field><Field Name=\"priority\"><Value>2-Medium</Value></Field>"
            + "</Fields></Entity>"});

        VersionOneDefectDetailsCommand v1 = configure(new VersionOneDefectDetailsCommand(new HashSet<String>()));
        v1.addBugId("D-01042");
        Bug[] bugs = (Bug[]) v1.execute();
        assertEquals("Slow page", bugs[0].getName());
        assertEquals("Done", bugs[0].getStatus());
        // The clause Number='D-01042' must arrive percent-encoded in the query.
        assertTrue(requests.get(0).contains("where=Number%3D%27D-01042%27"));

        QualityCenterDefectDetailsCommand qc = configure(new QualityCenterDefectDetailsCommand(new HashSet<String>()));
        qc.setDomain(new VString("DEFAULT"));
        qc.setProject(new VString("Shop"));
        qc.addBugId("3");
        QualityCenterBug[] defects = (QualityCenterBug[]) qc.execute();
        assertEquals("Typo", defects[0].getSummary());
        assertEquals("2-Medium", defects[0].getPriority());
        // Index 2 is the defect read, after the VersionOne query and the authentication request;
        // it must send the cookie back as name and value only, without Path.
        assertEquals("LWSSO_COOKIE_KEY=abc", header(2, "Cookie"));
    }

    @Test
    public void writesCarryTokensAndOverridesAndFailOnReportedErrors() throws Exception {
        // The query resolves the formatted id DE9 to the object id 77 that the update is posted
        // to.
        answers.put("GET /webservice/v2.0/artifact?query=", new String[] {"200", "{\"QueryResult\":{\"Results\":"
            + "[{\"_type\":\"Defect\",\"ObjectID\":77,\"FormattedID\":\"DE9\",\"State\":\"Open\"}]}}"});
        answers.put("GET /webservice/v2.0/security/authorize", new String[] {"200",
            "{\"OperationResult\":{\"SecurityToken\":\"tok\"}}"});
        // The update gets status 200 but an Errors list, so the failure has to be found in the
        // result body.
        answers.put("POST /webservice/v2.0/defect/77?key=tok", new String[] {"200",
            "{\"OperationResult\":{\"Errors\":[\"State is not valid\"]}}"});
        answers.put("POST /_apis/wit/workitems/31?api-version=1.0", new String[] {"200", "{\"id\":31}"});

        RallyUpdateIssueDetailsCommand rally = new RallyUpdateIssueDetailsCommand(new HashSet<String>());
        rally.setBaseUrl(baseUrl);
        rally.setUsername("ann");
        rally.setPassword("secret");
        rally.setDefectKey("DE9");
        rally.setNewStatus("Bogus");
        try {
            rally.execute();
            fail("an error reported in the result must fail");
        }
        catch (CommandException e) {
            assertTrue(e.getMessage().contains("State is not valid"));
        }
        // The third request is the update, after the query and the authorization; the new state is
        // sent even though the server rejects it.
        assertTrue(bodies.get(2).contains("\"Defect\":{\"State\":\"Bogus\"}"));

        TfsUpdateStateCommand tfs = configure(new TfsUpdateStateCommand(new HashSet<String>()));
        tfs.setBugId("31");
        tfs.setState("Resolved");
        tfs.setReason("Fixed");
        tfs.execute();
        // The TFS request comes after all the Rally ones, so the last index is the state update.
        int last = requests.size() - 1;
        // The update goes out as a POST, which is why the POST key answers it, with PATCH carried
        // in an override header.
        assertEquals("PATCH", header(last, "X-http-method-override"));
        assertTrue(header(last, "Content-type").startsWith("application/json-patch+json"));
        // Escaped slashes are turned back into plain ones first, since a JSON writer may write /
        // as \/, so the check holds either way.
        assertTrue(bodies.get(last).replace("\\/", "/").contains("\"path\":\"/fields/System.State\",\"value\":\"Resolved\""));
    }

    @Test
    public void labManagerDeploysByConfigurationIdAndReportsFaults() throws Exception {
        String ns = "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"";
        // One key answers every POST to the endpoint, so the lookup by name and the deploy both
        // get this response; the deploy must use the id 88 from it.
        answers.put("POST /LabManager.asmx", new String[] {"200", "<soap:Envelope " + ns + "><soap:Body>"
            + "<GetSingleConfigurationByNameResponse xmlns=\"http://vmware.com/labmanager\">"
            + "<GetSingleConfigurationByNameResult><id>88</id><name>web</name></GetSingleConfigurationByNameResult>"
            + "</GetSingleConfigurationByNameResponse></soap:Body></soap:Envelope>"});

        VMWareLabManagerDeployConfigurationCommand deploy =
            new VMWareLabManagerDeployConfigurationCommand(new HashSet<String>());
        // The base URL names the service endpoint itself, not just the host.
        deploy.setBaseUrl(baseUrl + "/LabManager.asmx");
        deploy.setUsername("ann");
        deploy.setPassword("secret");
        deploy.setConfigurationName("web");
        deploy.setFenceMode(2);
        deploy.init();
        deploy.execute();
        // The first request is the lookup and carries the user name in its XML.
        assertTrue(bodies.get(0).contains("<username>ann</username>"));
        assertTrue(bodies.get(1).contains("<ConfigurationDeploy"));
        // The deploy call uses the id taken from the lookup answer and the fence mode set above.
        assertTrue(bodies.get(1).contains("<configurationId>88</configurationId>"));
        assertTrue(bodies.get(1).contains("<fenceMode>2</fenceMode>"));

        // Clearing the answers leaves only the fault, so every call from here is answered with it.
        answers.clear();
        // A 500 status with a SOAP fault whose faultstring is Login failed; the command must carry
        // that text in its CommandException.
        answers.put("POST /LabManager.asmx", new String[] {"500", "<soap:Envelope " + ns + "><soap:Body><soap:Fault>"
            + "<faultcode>soap:Server</faultcode><faultstring>Login failed</faultstring></soap:Fault>"
            + "</soap:Body></soap:Envelope>"});
        try {
            deploy.execute();
            fail("a SOAP fault must fail");
        }
        catch (CommandException e) {
            assertTrue(e.getMessage().contains("Login failed"));
        }
    }
}
