/*
 * Supplies the pieces the AccuRev commands share: the accurev executable, command lines that begin
 * with a subcommand, accurev's date text and the reading of XML output. readHistory chains these
 * steps. It asks hist for the promotions in the date range, parses the XML and turns each
 * transaction into a change set, which subclasses then write out or summarize.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the AccuRev commands: they run accurev in the workspace (the work directory).
 */
public abstract class AccurevCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected AccurevCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "accurev";
    }

    protected CommandLine newAccurevCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        return result;
    }

    /**
     * @return the date as accurev reads it (yyyy/MM/dd HH:mm:ss, local time)
     */
    protected static String toAccurevDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
    }

    /**
     * @return the XML document accurev wrote with -fx
     */
    protected static Document parseXml(String output) throws CommandException {
        // Any text before the first '<' is skipped. When there is no '<', Math.max turns -1 into 0
        // and the whole output goes to the parser unchanged.
        int start = output.indexOf('<');
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE declaration is rejected, and that failure surfaces as a
            // CommandException like any other parse error.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(
                new ByteArrayInputStream(output.substring(Math.max(start, 0)).getBytes("UTF-8")));
        }
        catch (Exception e) {
            throw new CommandException("Unable to read the accurev output: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the promotions to the stream within the date range (accurev hist -k promote -fx).
     */
    protected ChangeLog readHistory(String streamName) throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("hist");
        commandLine.addArgument("-s", streamName);
        commandLine.addArgument("-k", "promote");
        // The range runs from the end back to the start, so with neither date set it reads
        // "now-1970/01/01 00:00:00".
        String end = getEndDate() == null ? "now" : toAccurevDate(getEndDate());
        String start = getStartDate() == null ? "1970/01/01 00:00:00" : toAccurevDate(getStartDate());
        commandLine.addArgument("-t", end + "-" + start);
        commandLine.addArgument("-fx");
        Document doc = parseXml(run(commandLine));

        ChangeLog result = new ChangeLog();
        NodeList transactions = doc.getElementsByTagName("transaction");
        for (int i = 0; i < transactions.getLength(); i++) {
            Element transaction = (Element) transactions.item(i);
            ChangeSet changeSet = new ChangeSet();
            changeSet.setId(transaction.getAttribute("id"));
            changeSet.setUser(transaction.getAttribute("user"));
            String time = transaction.getAttribute("time");
            if (time.length() > 0) {
                // The time attribute holds seconds, so it is scaled to milliseconds: "60" becomes
                // 60000. An absent attribute reads as "" and leaves the date unset.
                changeSet.setDate(new Date(Long.parseLong(time) * 1000L));
            }
            changeSet.setModule(streamName);
            NodeList comments = transaction.getElementsByTagName("comment");
            // Only the first comment element found anywhere below the transaction is used.
            if (comments.getLength() > 0) {
                changeSet.setComment(comments.item(0).getTextContent());
            }
            NodeList versions = transaction.getElementsByTagName("version");
            for (int v = 0; v < versions.getLength(); v++) {
                Element version = (Element) versions.item(v);
                // Each version element becomes one change with the action "promote". Absent
                // attributes come through as empty strings.
                changeSet.addChange(new Change(version.getAttribute("path"), "promote", version.getAttribute("virtualNamedVersion")));
            }
            result.addChangeSet(changeSet);
        }
        return applyDateRange(result);
    }
}
