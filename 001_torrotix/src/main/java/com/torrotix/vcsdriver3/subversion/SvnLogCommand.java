/*
 * Runs svn log --xml for one target and turns its output into a ChangeLog. readLog picks the tag
 * or repository URL and a revision range, then runs svn. parseLog builds one ChangeSet per
 * logentry, and applyDateRange filters the result. childText and toChangeType are helpers of
 * parseLog, and the tag and revision setters feed readLog.
 */
package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the commands that read svn log: the log of the module (or of its tag) over the date
 * range, read from svn's XML output.
 */
public abstract class SvnLogCommand extends SvnCommand {
    private static final long serialVersionUID = 1L;

    private String tag;
    private String revision;

    protected SvnLogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @param verbose whether to read the changed paths too
     * @return the change sets within the date range, each holding the revision as its id
     */
    protected ChangeLog readLog(boolean verbose) throws CommandException {
        // A non-empty tag replaces the repository URL as the log target; with neither, no svn
        // command runs.
        String target = tag != null && tag.length() > 0 ? join(getTagsUrl(), tag) : getUrl();
        if (target == null) {
            throw new CommandException("No repository URL to read the log of");
        }
        CommandLine commandLine = newSvnCommandLine("log");
        commandLine.addArgument("--xml");
        if (verbose) {
            commandLine.addArgument("-v");
        }
        // The fixed revision applies only when both dates are null; a set date sends control to
        // the range branch, where the revision is ignored.
        if (revision != null && revision.length() > 0 && getStartDate() == null && getEndDate() == null) {
            // a fixed revision and no date range: the log of that revision alone
            commandLine.addArgument("-r", revision);
        }
        else {
            // The range runs newest to oldest: with no dates it is HEAD:0, with only an end date
            // {end}:0, and with only a start date HEAD:{start}.
            String end = getEndDate() != null ? toRevision(getEndDate()) : "HEAD";
            String start = getStartDate() != null ? toRevision(getStartDate()) : "0";
            commandLine.addArgument("-r", end + ":" + start);
        }
        commandLine.addArgument(target);
        String output = run(commandLine, null, null, true);
        return applyDateRange(parseLog(output));
    }

    /**
     * Parses the output of svn log --xml.
     */
    ChangeLog parseLog(String xml) throws CommandException {
        ChangeLog result = new ChangeLog();
        // Text printed before the XML declaration is cut off; when the declaration is missing or
        // at offset 0, the whole output is parsed.
        int start = xml.indexOf("<?xml");
        String text = start > 0 ? xml.substring(start) : xml;
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE declaration makes the parse fail, and that failure, like any other
            // parser error, becomes a CommandException carrying the parser's message.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e) {
            throw new CommandException(e);
        }
        catch (Exception e) {
            throw new CommandException("Unable to read the svn log output: " + e.getMessage(), e);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        NodeList entries = doc.getElementsByTagName("logentry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            ChangeSet changeSet = new ChangeSet();
            String rev = entry.getAttribute("revision");
            changeSet.setId(rev);
            changeSet.setUser(childText(entry, "author"));
            String date = childText(entry, "date");
            // A 27-character date with six fraction digits keeps its first 23 characters, and a
            // date of 19 to 22 characters keeps its first 19 plus ".000", dropping any shorter
            // fraction. An entry with no date, or a shorter one, gets no date.
            if (date != null && date.length() >= 19) {
                // 2010-01-31T12:34:56.123456Z: keep the milliseconds only
                String trimmed = date.length() >= 23 ? date.substring(0, 23) : date.substring(0, 19) + ".000";
                try {
                    changeSet.setDate(dateFormat.parse(trimmed));
                }
                catch (ParseException e) {
                    throw new CommandException("Invalid svn log date '" + date + "'", e);
                }
            }
            changeSet.setComment(childText(entry, "msg"));
            // getElementsByTagName searches all descendants, so every path under the entry becomes
            // a Change tagged with the entry's revision; without -v there are no path elements and
            // no changes.
            NodeList paths = entry.getElementsByTagName("path");
            for (int p = 0; p < paths.getLength(); p++) {
                Element path = (Element) paths.item(p);
                changeSet.addChange(new Change(path.getTextContent(), toChangeType(path.getAttribute("action")), rev));
            }
            result.addChangeSet(changeSet);
        }
        return result;
    }

    /**
     * Returns the text of the first direct child element with that name, or null when there is
     * none; deeper elements are not searched.
     */
    private static String childText(Element parent, String name) {
        String result = null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result = node.getTextContent();
                break;
            }
        }
        return result;
    }

    /**
     * Maps the actions A, M, D and R to words; any other value, including the empty string
     * getAttribute gives for a missing attribute, is returned unchanged.
     */
    private static String toChangeType(String action) {
        String result = action;
        if ("A".equals(action)) {
            result = "added";
        }
        else if ("M".equals(action)) {
            result = "modified";
        }
        else if ("D".equals(action)) {
            result = "deleted";
        }
        else if ("R".equals(action)) {
            result = "replaced";
        }
        return result;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
