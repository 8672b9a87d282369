/*
 * Posts comments to Bugzilla bugs named in the job's change set comments.
 * validateReadyForExecution checks the bug id pattern and that the Bugzilla server settings exist
 * and resolve to a URL, user name and password. perform then restores and resolves the same
 * settings, scans each change set comment for the first pattern match, and runs one add-comment
 * command per distinct bug id through the executor. The running command is held in a field so
 * abort0 can abort it.
 */
package com.torrotix.anthill3.step.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.integration.bugs.bugzilla.BugzillaAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServer;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.bugzilla.BugzillaAddCommentCommand;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class BugzillaAddCommentsStep extends IntegrationStep {

    private static final Logger log = Logger.getLogger(BugzillaAddCommentsStep.class.getName());

    /**
     * Integration supplying the bug id pattern, the extra comment text and the additional form
     * fields.
     */
    private BugzillaAddCommentsIntegration publisher = null;

    /**
     * Command currently or last executed; replaced for each new bug id and read by abort0.
     */
    private BugzillaAddCommentCommand addCommentCommand = null;

    public BugzillaAddCommentsStep(BugzillaAddCommentsIntegration publisher) {
        super();

        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        // Failures other than CommandException, including a PersistenceException from the settings
        // restore, are wrapped into a CommandException by the final catch.
        try {
            Job job = getJob();

            validateReadyForExecution();

            // Runs after validateReadyForExecution has rejected a null or malformed pattern
            // string.
            Pattern pattern = Pattern.compile(publisher.getBugIdPattern());
            BugzillaServer bugzilla = BugzillaServerFactory.getInstance().restore();
            String serverUrl = ParameterResolver.resolve(bugzilla.getServerUrl());
            String username = ParameterResolver.resolve(bugzilla.getUserName());
            // A stored password takes precedence; the script is resolved only when it is null or
            // empty.
            String password = bugzilla.getPassword();
            if ( bugzilla.getPasswordScript() != null && (password == null || password.length() == 0) ) {
                password = ParameterResolver.resolve(bugzilla.getPasswordScript());
            }
            if (!job.isAborted()) {
                String additionalComment = publisher.getAdditionalComment();

                if (additionalComment != null) {
                    additionalComment = ParameterResolver.resolve(additionalComment);
                } else {
                    // With no additional comment, each posted comment ends with a bare CRLF.
                    additionalComment = "";
                }

                RepositoryChangeSet[] changeSets = com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper.getChangeSetArray();

                log.debug("Found " + changeSets.length + " change sets");

                if (changeSets.length == 0) {
                    log.warn("No change sets found, either there were no changes or GetChangeLogStep was not run.");
                }

                // Bug ids already commented on during this run.
                Set<String> bugIdSet = new HashSet<String>();

                // Checking the abort flag per change set stops the loop between commands; abort0
                // handles an abort during a running command.
                for (int i = 0; i < changeSets.length && !job.isAborted(); i++) {
                    RepositoryChangeSet changeSet = changeSets[i];
                    String comment = changeSet.getComment();

                    if (StringUtil.isEmpty(comment)) {
                        continue;
                    }

                    Matcher matcher = pattern.matcher(comment);

                    if (matcher.find()) {
                        String bugKey = null;

                        // With a capturing group, BUG-(\d+) on "Fixes BUG-42" yields 42; without
                        // groups, BUG-\d+ yields the whole match BUG-42.
                        if (matcher.groupCount() > 0) {
                            bugKey = matcher.group(1);
                        } else {
                            bugKey = matcher.group();
                        }

                        // comment on each bug only once
                        if (bugIdSet.add(bugKey)) {
                            // Reached only when Set.add returned true, meaning this is the first
                            // change set naming the bug; if change sets 1 and 3 both match bug 7,
                            // only change set 1's comment text is posted.
                            addCommentCommand = new BugzillaAddCommentCommand(ParameterResolver.getSecurePropertyValues());
                            addCommentCommand.setServerUrl(serverUrl);
                            addCommentCommand.setUsername(username);
                            addCommentCommand.setPassword(password);

                            addCommentCommand.setId(bugKey);
                            addCommentCommand.setComment(comment + "\r\n" + additionalComment);

                            List<String> additionalFormFields = publisher.getAdditionalFormFields();
                            String[] additionalFormFieldArray = new String[additionalFormFields.size()];
                            additionalFormFields.toArray(additionalFormFieldArray);
                            addCommentCommand.setAdditionalFormFields(additionalFormFieldArray);

                            // The bug id is appended to the execution label, giving for example
                            // "Add Comment to Issue:42".
                            getExecutor().execute(addCommentCommand, "Add Comment to Issue:" + bugKey);
                        }
                    } else {
                        // A comment with no match is only logged at debug level and then skipped.
                        log.debug("Did not find " + publisher.getBugIdPattern() + " IN " + comment);
                    }
                }
            }
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Aborts the current add-comment command, if there is one; an exception from its abort is
     * logged rather than propagated.
     */
    @Override
    protected synchronized void abort0() {
        try {
            if (addCommentCommand != null) {
                addCommentCommand.abort();
            }
        } catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }

    /**
     * Throws CommandException when the pattern is missing or invalid, when no Bugzilla settings
     * are stored, or when the URL, user name or password resolves to null.
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        String patternString = publisher.getBugIdPattern();

        // be sure the pattern is set
        if (patternString == null) {
            throw new CommandException("Id Pattern was not set for the publisher");
        }

        // be sure the pattern is a valid regular expression
        try {
            Pattern.compile(patternString);
        } catch (PatternSyntaxException pse) {
            throw new CommandException("Id Pattern was not a valid " + "Regular Expression", pse);
        }

        BugzillaServer bugzilla = BugzillaServerFactory.getInstance().restore();
        if ( bugzilla == null ) {
            throw new CommandException("Bugzilla Server Settings have not been configured");
        }
        // Resolution mirrors perform, so the check applies to the same values perform resolves.
        String serverUrl = ParameterResolver.resolve(bugzilla.getServerUrl());
        String username = ParameterResolver.resolve(bugzilla.getUserName());
        String password = bugzilla.getPassword();
        if ( bugzilla.getPasswordScript() != null && (password == null || password.length() == 0) ) {
            password = ParameterResolver.resolve(bugzilla.getPasswordScript());
        }
        // Only null counts as missing; an empty URL or user name passes this check.
        if ( serverUrl == null || username == null || password == null ) {
            // Missing items are joined with ", ", so a null URL and password give "...not
            // configured:Bugzilla Server URL, Password".
            StringBuilder errorMsg = new StringBuilder();
            if ( serverUrl == null ) {
                errorMsg.append("Bugzilla Server URL");
            }
            if ( username == null ) {
                if ( errorMsg.length() > 0 ) {
                    errorMsg.append(", ");
                }
                errorMsg.append("UserName");
            }
            if ( password == null ) {
                if ( errorMsg.length() > 0 ) {
                    errorMsg.append(", ");
                }
                errorMsg.append("Password");
            }
            throw new CommandException("The following aspects of the Bugzilla Server Settings are not configured:" + errorMsg.toString());
        }
    }
}
