package com.torrotix.anthill3.step.integration.bugs;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.WithoutCredentials;
import com.torrotix.anthill3.domain.singleton.bugs.accuwork.NoServerUrl;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A step that is responsible for communicating with a BugServer
 */
public abstract class BugServerIntegrationStep extends IntegrationStep {
    private static final Logger log = Logger.getLogger(BugServerIntegrationStep.class);

    /**
     * Joins the given lines with CRLF separators.
     * @param commentLines The lines to join.
     * @return The joined text.
     */
    public static CharSequence joinLines(List<String> commentLines) {
        // The separator goes only between lines, so none is added before the first or after the
        // last. For example, ["a", "b"] gives "a\r\nb", one line comes back unchanged, and an empty
        // list gives an empty sequence.
        StringBuilder result = new StringBuilder();

        ListIterator<String> itr = commentLines.listIterator();
        while (itr.hasNext()) {
            String commentLine = itr.next();
            if (itr.previousIndex() > 0) {
                result.append("\r\n");
            }

            result.append(commentLine);
        }

        return result;
    }

    /**
     * Each call should give a new command. The steps store it in the command field so that abort0
     * can reach it.
     */
    protected abstract BugServerCommand createCommand();

    protected abstract BugServer getBugServer() throws PersistenceException;

    /**
     * Holds the command most recently created by perform, and is null until then. abort0 reads it
     * to cancel the running work.
     */
    protected BugServerCommand command = null;

    /**
     * Only a command that also implements Command can be aborted. Any failure is logged and never
     * rethrown, so an abort request always returns.
     */
    @Override
    protected synchronized void abort0() {
        try {
            if (command != null && command instanceof Command) {
                Command cmd = (Command)command;
                cmd.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }

    /**
     * Checks that the bug server settings are configured.
     */
    protected void validateReadyForExecution()
    throws CommandException, PersistenceException {
        // A missing server configuration fails before any setting is resolved.
        BugServer bugServer = getBugServer();
        if (bugServer == null) {
            throw new CommandException("Server Settings have not been configured");
        }

        String baseUrl = ParameterResolver.resolve(bugServer.getServerUrl());
        String username = ParameterResolver.resolve(bugServer.getUsername());
        // Here the stored password is used as is, without resolving it.
        String password = bugServer.getPassword();

        // If there is an associated Password Script and the Password has not been specified,
        // execute the script to pull the password from the script
        if (bugServer.getPasswordScript() != null) {
            // The script is consulted only when the stored password is null or empty.
            if (password == null || password.length() == 0) {
                password = ParameterResolver.resolve(bugServer.getPasswordScript());
            }
        }

        /* Because AccuWork does not have a URL Field, we need to
         * bypass the validation if the BugServer is a NoServerUrl instance.
         */
        if (!(bugServer instanceof WithoutCredentials)) {
            // Only null values count as missing, so an empty string passes. A NoServerUrl server
            // is never reported for its URL.
            if ((baseUrl == null && !(bugServer instanceof NoServerUrl)) || (username == null) || (password == null)) {
                StringBuffer errorMsg = new StringBuffer();
                if (!(bugServer instanceof NoServerUrl)) {  // bypasses server url validation for accuwork
                    if (baseUrl == null) { errorMsg.append("Server URL"); }
                }
                if (username == null) {
                    if (errorMsg.length() > 0) { errorMsg.append(", "); }
                    errorMsg.append("UserName");
                }
                if (password == null) {
                    if (errorMsg.length() > 0) { errorMsg.append(", "); }
                    errorMsg.append("Password");
                }

                // The names are joined with ", " right after the colon, for example
                // "...configured:UserName, Password".
                throw new CommandException("The following aspects of the Server Settings are not configured:" + errorMsg.toString());
            }
        }else{
            // servers without credentials still need a URL unless they have none
            if(bugServer instanceof WithoutCredentials){
                // For servers without credentials only the URL is checked, and a NoServerUrl
                // server skips even that.
                if (!(bugServer instanceof NoServerUrl)) {
                    if (baseUrl == null) {
                        throw new CommandException("The following aspects of the Server Settings are not configured: Server URL");
                    }
                }   
            }
         }
    }

    /**
     * Returns an array of issue keys from the specified change set.
     * @param changeSet The change set.
     * @param regex The regular expression.
     * @return An array of issue keys.
     */
    public String[] findIssueKeysUsingComment(RepositoryChangeSet changeSet, String regex) {
        // The regex is compiled on every call, and an invalid one throws PatternSyntaxException.
        return findIssueKeysUsingComment(changeSet, Pattern.compile(regex));
    }

    /**
     * Returns an array of issue keys from a RepositoryChangeSet
     * @param changeSet The RepositoryChangeSet whose comments will
     * be searched for Issue Keys.
     * @param pattern The Pattern used to match the issue key
     */
    public String[] findIssueKeysUsingComment(RepositoryChangeSet changeSet, Pattern pattern) {
        // A throwaway map is passed, so the issue-to-change-set mapping is discarded and only the
        // keys are returned.
        return findIssueKeysUsingComment(changeSet, pattern, new HashMap());
    }

    /**
     * @param changeSet The change set.
     * @param pattern The regular expression.
     * @param issueIdToChangeSetListMap A map of Issue IDs and their associated set of change sets.
     * @return An array of issue keys.
     */
    public String[] findIssueKeysUsingComment(RepositoryChangeSet changeSet, Pattern pattern,
            Map<String, List<RepositoryChangeSet>> issueIdToChangeSetListMap) {
        /* Use a linked hash set so we scan through the keys in the order they were found. */
        Set<String> result = new LinkedHashSet<>();

        String changeComment = changeSet.getComment();
        // treat a missing comment as empty
        if (changeComment == null) {
            changeComment = "";
        }

        // Every non-overlapping match is used. With "BUG-(\d+)" on "BUG-12 and BUG-12" the result
        // is ["12"]. Without a group it would be ["BUG-12"].
        Matcher matcher = pattern.matcher(changeComment);

        while (matcher.find()) {
            String issueId = null;
            if (matcher.groupCount() > 0) {
                // If group 1 takes no part in a match, this is null, and null is then recorded as
                // a key.
                issueId = matcher.group(1);
            }
            else {
                issueId = matcher.group();
            }

            // A repeated key keeps its first position in the set.
            result.add(issueId);

            // The map belongs to the caller and is updated in place, so results accumulate across
            // calls. A change set is listed once per key even if it is seen again.
            List<RepositoryChangeSet> issueChangeSetList = issueIdToChangeSetListMap.get(issueId);
            if (issueChangeSetList == null) {
                issueChangeSetList = new ArrayList<>();
                issueIdToChangeSetListMap.put(issueId, issueChangeSetList);
            }
            if (! issueChangeSetList.contains(changeSet)) {
                issueChangeSetList.add(changeSet);
            }
        }

        // A null or empty comment gives an empty array, never null.
        return result.toArray(new String[0]);
    }

    /**
     * Returns the list of issue keys associated with the change set's property.
     * @param changeSet The change set.
     * @param propertyName The property name.
     * @return The list of issue keys associated with the change set's property.
     */
    public String[] findIssueKeysUsingProperty(RepositoryChangeSet changeSet, String propertyName) {
        return findIssueKeysUsingProperty(changeSet, propertyName, new HashMap());
    }

    /**
     * Returns the list of issue keys associated with the change set's property.
     * @param changeSet The change set.
     * @param propertyName The property name.
     * @param issueIdToChangeSetListMap A map of Issue IDs and their associated set of change sets.
     * @return The list of issue keys associated with the change set's property.
     */
    public String[] findIssueKeysUsingProperty(RepositoryChangeSet changeSet, String propertyName,
            Map<String, List<RepositoryChangeSet>> issueIdToChangeSetListMap) {
        // A missing property gives an empty array and leaves the map untouched.
        String [] issueKeys = new String [0];
        String propertyValue = changeSet.getProperty(propertyName);
        
        // the property may hold several comma-separated issue IDs
        if (propertyValue != null) {
            // Splitting happens on unescaped commas before unescaping, so "A\,B" yields the single
            // key "A,B". Entries are not trimmed, and an empty property value yields one empty key.
            issueKeys = splitIssueIds(propertyValue);
            for (int i = 0; i < issueKeys.length; i++) {
                issueKeys[i] = unescapeIssueIds(issueKeys[i]);
            }
        }
        for (int i = 0; i < issueKeys.length; i++) {
            String issueId = issueKeys[i];

            List<RepositoryChangeSet> issueChangeSetList = issueIdToChangeSetListMap.get(issueId);
            if (issueChangeSetList == null) {
                issueChangeSetList = new ArrayList<>();
                issueIdToChangeSetListMap.put(issueId, issueChangeSetList);
            }
            if (! issueChangeSetList.contains(changeSet)) {
                issueChangeSetList.add(changeSet);
            }
        }

        // Keys are returned in property order, and duplicates are kept.
        return issueKeys;
    }

    /**
     * Converts \\ into \ and converts \, to , in the provided list of issue IDs.
     * @param issueIds The list of issue IDs.
     * @return The unescaped list of issue IDs.
     */
    protected String unescapeIssueIds(String issueIds) {
        // Both the regex and the replacement need double escaping. This line turns two backslashes
        // into one, and the next turns a backslash followed by a comma into a comma. For example,
        // "x\\y" becomes "x\y" and "x\,y" becomes "x,y".
        String result = issueIds.replaceAll("\\\\\\\\", "\\\\");
        result = result.replaceAll("\\\\,", ",");

        return result;
    }

    /**
     * Splits the provided list of issue IDs on commas that are not escaped, leaving escapes as is.
     * Trailing empty entries are dropped when a comma was found.
     */
    private static String[] splitIssueIds(String issueIds) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < issueIds.length(); i++) {
            char c = issueIds.charAt(i);
            if (c == '\\') {
                i++;
            }
            else if (c == ',') {
                parts.add(issueIds.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(issueIds.substring(start));
        if (parts.size() > 1) {
            while (!parts.isEmpty() && parts.get(parts.size() - 1).isEmpty()) {
                parts.remove(parts.size() - 1);
            }
        }
        return parts.toArray(new String[0]);
    }
}
