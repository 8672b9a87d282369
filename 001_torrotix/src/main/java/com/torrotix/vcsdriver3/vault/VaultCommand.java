/*
 * Holds the shared settings and helpers for the vault command lines. newVaultCommandLine puts the
 * command and the connection options first, and subclasses add their arguments after them.
 * readHistory runs HISTORY over the optional date range, reads the XML items with parseXml, and
 * groups them by transaction id into change sets in the order they first appear before applying
 * the date range. The password's raw text is registered as a secure value in its setter.
 */
package com.torrotix.vcsdriver3.vault;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the SourceGear Vault commands: the server, the credentials, the repository and the
 * repository path every vault command line uses.
 */
public abstract class VaultCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected VString host;
    protected VString username;
    protected VString password;
    protected VString repository;
    protected VString repositoryPath;
    protected boolean usingSSL;

    protected VaultCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "vault";
    }

    /**
     * @return a vault command line for the command, with the server, the credentials and the
     * repository
     */
    protected CommandLine newVaultCommandLine(String command) {
        CommandLine result = newCommandLine();
        result.addArgument(command);
        addOption(result, "-host", host);
        addOption(result, "-user", username);
        // The resolved password goes on the command line; setPassword registers its raw text with
        // addSecureValue.
        addOption(result, "-password", password);
        addOption(result, "-repository", repository);
        if (usingSSL) {
            result.addArgument("-ssl");
        }
        return result;
    }

    /**
     * Skips null or empty values; otherwise the resolved string follows the option as its value.
     */
    private static void addOption(CommandLine commandLine, String option, VString value) {
        if (value != null && !value.isEmpty()) {
            commandLine.addArgument(option, value.getResolvedStr());
        }
    }

    /**
     * @return the resolved repository path ($/...)
     */
    protected String getPath() throws CommandException {
        if (repositoryPath == null || repositoryPath.isEmpty()) {
            throw new CommandException("No repository path given");
        }
        return repositoryPath.getResolvedStr();
    }

    protected static String toVaultDate(Date date) {
        // Uses the JVM default time zone, unlike the UTC format of the tf commands.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * @return the elements of the given name in vault's XML output
     */
    protected static NodeList parseXml(String output, String element) throws CommandException {
        // Text before the first < is dropped so that leading non-XML output does not reach the
        // parser. With no < at all, max(start, 0) keeps the whole output, and the parse failure
        // becomes a CommandException.
        int start = output.indexOf('<');
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are rejected, so output that carries one fails to parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(
                new ByteArrayInputStream(output.substring(Math.max(start, 0)).getBytes("UTF-8")));
            return doc.getElementsByTagName(element);
        }
        catch (Exception e) {
            throw new CommandException("Unable to read the vault output: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the history of the repository path within the date range (vault HISTORY); the items of
     * one transaction are one change set.
     */
    protected ChangeLog readHistory() throws CommandException {
        CommandLine commandLine = newVaultCommandLine("HISTORY");
        if (getStartDate() != null) {
            commandLine.addArgument("-begindate", toVaultDate(getStartDate()));
        }
        if (getEndDate() != null) {
            commandLine.addArgument("-enddate", toVaultDate(getEndDate()));
        }
        // The history query passes a row limit of 0, while the version command passes 1.
        commandLine.addArgument("-rowlimit", "0");
        commandLine.addArgument(getPath());
        NodeList items = parseXml(run(commandLine), "item");

        // The LinkedHashMap keeps change sets in the order their first item appears. Later items
        // with the same txid only add changes, so their user, date and comment are not used. For
        // example, txids 5, 6, 5 give two sets, and set 5 has two changes.
        Map<String, ChangeSet> sets = new LinkedHashMap<String, ChangeSet>();
        // One US-locale formatter is reused across the loop; a date that does not fit it stops the
        // whole read with an exception.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String txid = item.getAttribute("txid");
            ChangeSet changeSet = sets.get(txid);
            if (changeSet == null) {
                changeSet = new ChangeSet();
                changeSet.setId(txid);
                changeSet.setUser(item.getAttribute("user"));
                try {
                    changeSet.setDate(format.parse(item.getAttribute("date")));
                }
                catch (ParseException e) {
                    throw new CommandException("Unable to read the history date '" + item.getAttribute("date") + "'", e);
                }
                changeSet.setComment(item.getAttribute("comment"));
                changeSet.setModule(getPath());
                sets.put(txid, changeSet);
            }
            changeSet.addChange(new Change(item.getAttribute("name"), item.getAttribute("actionString"), item.getAttribute("version")));
        }
        return applyDateRange(sets.values());
    }

    public void setHost(VString host) {
        this.host = host;
    }

    public void setUsername(VString username) {
        this.username = username;
    }

    public void setPassword(VString password) {
        this.password = password;
        // The raw, unresolved text is registered, and null is passed when the password is cleared.
        addSecureValue(password == null ? null : password.getRawStr());
    }

    public void setRepository(VString repository) {
        this.repository = repository;
    }

    public void setRepositoryPath(VString repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    public void setUsingSSL(boolean usingSSL) {
        this.usingSSL = usingSSL;
    }
}
