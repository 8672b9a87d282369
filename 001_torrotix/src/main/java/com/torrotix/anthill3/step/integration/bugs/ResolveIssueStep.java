/*
 * Resolves issues on a bug server, one command for each issue key. perform gathers the keys from
 * the configured single key and, when an issue ID pattern is set, from every change set. Each
 * change set is searched for keys both in a named property and in its comment. Keys are
 * deduplicated in the order they were first found, and a new command is built for each key and
 * stored in the inherited command field, so abort0 aborts the one that is currently running. The
 * job's aborted flag is checked before each change set and before each key, and perform returns
 * quietly when it is set.
 */
package com.torrotix.anthill3.step.integration.bugs;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.bugdriver3.SingleBugOperation;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * This step searches for an issue id in the change set log and resolves the issue that matches it.
 */
public abstract class ResolveIssueStep extends BugServerIntegrationStep {
    private static final Logger log =
        Logger.getLogger(ResolveIssueStep.class.getName());


    /**
     * Supplies the single issue key, the issue ID pattern and the change set property name; each
     * is read through getIntegration().
     */
    protected ResolveIssueIntegration integration = null;

    public ResolveIssueStep(ResolveIssueIntegration integration) {
        this.integration = integration;
    }

    /**
     * All reads in this class go through this accessor rather than the field, so a subclass can
     * override where the settings come from.
     */
    protected ResolveIssueIntegration getIntegration() {
        return integration;
    }


    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();

            // The pattern's syntax is checked here first, so a bad regex fails as a
            // CommandException before any change set is searched.
            validateReadyForExecution();

            BugServer bugServer = getBugServer();

            String serverUrl = ParameterResolver.resolve(bugServer.getServerUrl());
            String username = ParameterResolver.resolve(bugServer.getUsername());
            String password = ParameterResolver.resolve(bugServer.getPassword());

            // A password that resolves to null or "" is replaced by the resolved password script,
            // when a script is set; a non-empty password is kept.
            if (bugServer.getPasswordScript() != null) {
                if (password == null || password.length() == 0) {
                    password = ParameterResolver.resolve(bugServer.getPasswordScript());
                }
            }

            // Change sets are searched only when a pattern is set; with no pattern, a property
            // name alone is never looked at and only the single key is resolved.
            Pattern pattern = null;
            if (getIntegration().getIssueIdPattern() != null) {
                pattern = Pattern.compile(ParameterResolver.resolve(getIntegration().getIssueIdPattern()));
            }

            // The single key comes first in the set, so it is resolved before any key found in a
            // change set.
            String singleKey = ParameterResolver.resolve(getIntegration().getIssueKey());
            // For example, a single key "ABC-1" and a comment that yields "ABC-2" and "ABC-1" give
            // the order ABC-1, ABC-2, and ABC-1 is resolved only once.
            Set<String> issueSet = new LinkedHashSet<>();  // avoid duplicates but keep in order
            if (singleKey != null) {
                issueSet.add(singleKey);
            }
            if (pattern != null) {
                if (! job.isAborted()) {
                    // search through change sets
                    RepositoryChangeSet [] changeSets = ChangeSetHelper.getChangeSetArray();
                    log.debug("Found " + changeSets.length + " change sets");
                    if (changeSets.length == 0) {
                        // An empty array is only logged and not treated as an error, so the single
                        // key, if there is one, is still resolved.
                        log.warn("No change sets found, either there were no changes or GetChangeLogStep was not run.");
                    }
                    for (RepositoryChangeSet changeSet : changeSets) {
                        // An abort during the search returns before any key is resolved, including
                        // the single key.
                        if (job.isAborted()) {
                            log.warn("Step was aborted");
                            return;
                        }
                        // add issues
                        issueSet.addAll(getIssueKeysFromChangeSet(changeSet));
                    }
                }
            }

            // now process the list of issues
            for (Iterator<String> it = issueSet.iterator(); it.hasNext(); ) {
                String issueKey = it.next();

                // An abort between keys leaves the keys already handled resolved and skips the
                // rest.
                if (job.isAborted()) {
                    log.warn("Step was aborted");
                    return;
                }

                // Each key gets a fresh command, and assigning it replaces the previous one in the
                // field that abort0 reads.
                command = createCommand();

                command.setServerUrl(new VString(serverUrl));
                command.setUserName(new VString(username));
                command.setPassword(new VString(password));

                // A command that is not a SingleBugOperation still runs, but no bug ID is set on
                // it.
                if (command instanceof SingleBugOperation) {
                    SingleBugOperation singleBugOperation = (SingleBugOperation)command;
                    singleBugOperation.setBugId(issueKey);
                }

                if (command instanceof Command) {
                    // Server-side commands run in the server VM, and all others run on the agent;
                    // the key in the description tells the runs apart.
                    Command cmd = (Command)command;

                    if (bugServer.isRunServerSide()) {
                        // Server side VM execution
                        getExecutor().execute(cmd, "Resolve Issue: " + issueKey);
                    }
                    else {
                        // Remote agent execution
                        getExecutor().execute(cmd, "Resolve Issue: " + issueKey, getAgent());
                    }
                }
                else {
                    // Keys processed earlier stay resolved; the catch below turns this exception
                    // into a CommandException.
                    throw new IllegalStateException("Received a command that does not implement Command: " + command.getClass().getName());
                }
            }
        }
        catch (CommandException e) {
            // CommandExceptions from validation or execution pass through unchanged, and any other
            // Throwable is wrapped with its message and cause.
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Validates the following:
     * <ul>
     *  <li>That the Issue ID Pattern is a valid Regular Expression</li>
     *  <li>All of the parameters in the Server Settings for the Bug Server</li>
     * </ul>
     */
    @Override
    protected void validateReadyForExecution()
    throws CommandException, PersistenceException {
        // The pattern is compiled only to test its syntax, and a null pattern skips the test; the
        // server-settings check in the base class runs afterwards.
        String patternString = ParameterResolver.resolve(getIntegration().getIssueIdPattern());
        if (patternString != null) {
            try {
                Pattern.compile(patternString);
            }
            catch (PatternSyntaxException pse) {
                throw new CommandException("Id Pattern was not a valid Regular Expression", pse);
            }
        }

        super.validateReadyForExecution();
    }


    /**
     * Returns a set of issue IDs found in the specified change set based on the property name and issue ID pattern.
     * @param changeSet The change set.
     * @return A set of issue IDs.
     */
    protected Set<String> getIssueKeysFromChangeSet(RepositoryChangeSet changeSet) {
        // Keys from the property come before keys from the comment, and the LinkedHashSet keeps
        // that order while dropping repeats.
        Set<String> issueIdSet = new LinkedHashSet<>();

        // search for property and add if found
        String propertyName = getIntegration().getChangeSetPropertyName();
        if (propertyName != null) {
            // This overload records the key-to-change-set links in a throwaway map, so only the
            // returned keys are used. As an example, the property value "A\,B,C" gives the keys
            // "A,B" and "C".
            String[] issueKeys = findIssueKeysUsingProperty(changeSet, propertyName);
            // An absent property gives an empty array, which is only logged at debug level.
            if (issueKeys == null || issueKeys.length == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Did not find issue IDs for property " + propertyName);
                }
            }
            else {
                Collections.addAll(issueIdSet, issueKeys);
            }
        }

        // search the comment for the issue ID pattern
        String issueIdPattern = ParameterResolver.resolve(getIntegration().getIssueIdPattern());
        if (issueIdPattern != null) {
            // The pattern is resolved and compiled again for every change set instead of reusing
            // the one compiled in perform.
            Pattern pattern = Pattern.compile(issueIdPattern);

            // If the pattern has a capturing group, group 1 is the key; otherwise the whole match
            // is. For example, "([A-Z]+-\d+)" on "Fixes ABC-12, ABC-12" yields "ABC-12" once.
            String[] issueKeys = findIssueKeysUsingComment(changeSet, pattern);
            if (issueKeys == null || issueKeys.length == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Did not find " + issueIdPattern + " in " + changeSet.getComment());
                }
            }
            else {
                Collections.addAll(issueIdSet, issueKeys);
            }
        }

        // An empty set means this change set named no issue, and the caller simply adds nothing.
        return issueIdSet;
    }
}
