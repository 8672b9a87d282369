/*
 * Reaches AccuWork by running the accurev command-line tool as a child process. login signs in
 * once per client. queryIssues and modifyIssue each wrap a request element and pass it to xml,
 * which writes it to a temporary file, runs "accurev xml -l" on that file and parses the answer.
 * run is the one place that starts processes: it feeds standard input, reads the merged output and
 * turns a non-zero exit into a CommandException. The issue database given to the constructor is
 * set on every request.
 */
package com.torrotix.bugdriver3.accuwork;

import com.torrotix.command.CommandException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * AccuWork has no server URL of its own: its issues are reached through the AccuRev client of
 * the agent, which knows the AccuRev server. This signs in with "accurev login" (password on
 * standard input) and sends issue requests through "accurev xml".
 */
class AccuWorkClient {

    private static final String ACCUREV = "accurev";

    private final String issueDB;

    AccuWorkClient(String issueDB) {
        this.issueDB = issueDB;
    }

    void login(String userName, String password) throws CommandException {
        // With a null or empty user name, login starts no process. A null password is sent as an
        // empty line; the trailing newline ends the line.
        if (userName != null && userName.length() > 0) {
            run(new String[] {ACCUREV, "login", userName}, (password == null ? "" : password) + "\n");
        }
    }

    /**
     * @return the issue elements of the issues with the given numbers
     */
    List<Element> queryIssues(List<String> issueNums) throws CommandException {
        // The numbers are joined with OR, each as the condition "1 == num"; 1 is the fid
        // AccuWorkAddCommentCommand gives issueNum. For example, ["5", "7"] gives two conditions,
        // and an empty list gives an empty OR.
        Element or = new Element("OR");
        for (String num : issueNums) {
            or.addContent(new Element("condition").setText("1 == " + num));
        }
        Element query = new Element("queryIssue").setAttribute("issueDB", issueDB)
                .setAttribute("useAltQuery", "false").addContent(or);
        List<Element> result = new ArrayList<Element>();
        // Only direct issue children of the response root are kept. JDOM's getChildren returns a
        // raw List, hence the cast.
        for (Object o : xml(query).getChildren("issue")) {
            result.add((Element) o);
        }
        return result;
    }

    /**
     * Sends a modifyIssue with the given issue element.
     */
    void modifyIssue(Element issue) throws CommandException {
        xml(new Element("modifyIssue").setAttribute("issueDB", issueDB).addContent(issue));
    }

    private Element xml(Element request) throws CommandException {
        File file = null;
        try {
            // accurev xml is given the request as a file with -l. The finally block removes that
            // file whether the call succeeds or throws.
            file = File.createTempFile("accuwork", ".xml");
            FileUtils.writeStringToFile(file, new XMLOutputter(Format.getCompactFormat()).outputString(request),
                    StandardCharsets.UTF_8);
            String answer = run(new String[] {ACCUREV, "xml", "-l", file.getAbsolutePath()}, null);
            SAXBuilder builder = new SAXBuilder();
            // These three features stop the parser from loading external entities or DTDs named in
            // the tool's answer.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element response = builder.build(new StringReader(answer)).getRootElement();
            // An answer whose message element has error="error" (in any case) becomes a
            // CommandException carrying the message text. Other messages are returned with the
            // response.
            String message = response.getChildText("message");
            if (message != null && "error".equalsIgnoreCase(response.getChild("message").getAttributeValue("error"))) {
                throw new CommandException("AccuWork refused the request: " + message);
            }
            return response;
        }
        catch (JDOMException e) {
            throw new CommandException("Unexpected answer from accurev: " + e.getMessage(), e);
        }
        catch (IOException e) {
            throw new CommandException(e.getMessage(), e);
        }
        finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private static String run(String[] command, String input) throws CommandException {
        try {
            // Standard error is merged into standard output, so one read loop drains both and
            // failure text includes the error output.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            OutputStream stdin = process.getOutputStream();
            try {
                if (input != null) {
                    stdin.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            finally {
                // Standard input is closed even when there is no input, so the tool sees end of
                // input instead of waiting for more.
                stdin.close();
            }
            InputStream stdout = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // All output is read before waitFor, so the process never waits on a full output pipe
            // while this thread waits for it to exit.
            for (int n = stdout.read(buffer); n >= 0; n = stdout.read(buffer)) {
                out.write(buffer, 0, n);
            }
            stdout.close();
            int exit = process.waitFor();
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            if (exit != 0) {
                throw new CommandException("accurev " + command[1] + " failed with exit code " + exit + ": " + text);
            }
            return text;
        }
        catch (IOException e) {
            throw new CommandException("Unable to run accurev: " + e.getMessage(), e);
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is converted, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new CommandException("Interrupted while running accurev", e);
        }
    }
}
