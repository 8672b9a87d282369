/*
 * For each change set in the current workflow case's change logs, joins the change set's comment
 * lines, searches them with the integration's issue-id regular expression and, on a match, adds
 * that comment plus an optional extra comment to the matched tracker issue. Tracker credentials,
 * server name and project are read once before the scan and reused for every command. Each command
 * is built into a field and run through the step's executor on its agent, so abort0 can abort the
 * one most recently built. The job's abort flag is checked at every loop level, and any failure
 * other than CommandException is wrapped in one.
 */
package com.torrotix.anthill3.step.integration.tracker;

import com.torrotix.anthill3.domain.integration.tracker.TrackerAddCommentsIntegration;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServer;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeLogHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.tracker.TrackerAddCommentCommand;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;

import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TrackerAddCommentsStep extends IntegrationStep {
    private static final Logger log = Logger.getLogger(TrackerAddCommentsStep.class
            .getName());

    private TrackerAddCommentsIntegration integration = null;
    /**
     * A new command replaces this for each matching change set, so it only holds the most recent
     * one; abort0 reads it and does nothing while it is still null.
     */
    private TrackerAddCommentCommand addCommentCommand = null;

    public TrackerAddCommentsStep(TrackerAddCommentsIntegration integration) {
        this.integration = integration;
    }

    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();
            // Compiled once and reused for every change set; an invalid expression throws here and
            // ends the step as a CommandException through the outer catch.
            Pattern pattern = Pattern.compile(integration.getIssueIdPattern());

            TrackerServer tracker = TrackerServerFactory.getInstance()
                    .restore();
            String username = ParameterResolver.resolve(tracker.getUsername());
            String password = tracker.getPassword();
            // The password script is resolved only when a script is set and the stored password is
            // null or empty; a stored non-empty password is always used as is.
            if ((tracker.getPasswordScript() != null)
                    && ((password == null) || (password.length() == 0))) {
                password = ParameterResolver.resolve(tracker
                        .getPasswordScript());
            }
            String serverName = tracker.getServerName();
            String projectName = ParameterResolver.resolve(integration
                    .getProjectName());

            // Do the work!
            if (!job.isAborted()) {
                // Start by compiling the additional comment
                // ... If the comment is not null, then resolve it
                String additionalComment = integration.getAdditionalComment();
                if (additionalComment != null) {
                    additionalComment = ParameterResolver
                            .resolve(additionalComment);
                }
                // ... if the comment is null then initialize it
                else {
                    additionalComment = "";
                }

                ChangeLog[] changelogs = ChangeLogHelper
                        .getChangeLogArray(WorkflowLookup.getCurrentCase());
                log.debug("Found " + changelogs.length + " changelogs");
                if (changelogs.length == 0) {
                    log
                            .warn("No changelogs found, either there were no changes or GetChangeLogStep was not run.");
                }
                // Checking the abort flag in each loop condition stops the scan between change
                // logs, between change sets and between comment lines.
                for (int i = 0; i < changelogs.length && !job.isAborted(); i++) {
                    ChangeSet[] changesets = changelogs[i].getChangeSetArray();
                    log.debug("In Changelog " + i + " Found "
                            + changesets.length + " changesets");
                    for (int j = 0; j < changesets.length && !job.isAborted(); j++) {
                        List<String> commentLines = changesets[j]
                                .getCommentLineStringList();
                        log.debug("CommentLines Length" + commentLines.size());

                        ListIterator<String> itr = commentLines.listIterator();
                        StringBuilder comment = new StringBuilder();
                        while (itr.hasNext() && !job.isAborted()) {
                            String commentLine = itr.next();
                            // previousIndex() after next() is the index of the line just returned,
                            // so the separator goes before every line but the first: lines "Fix
                            // login" and "ABC-12" become "Fix login\r\nABC-12".
                            if (itr.previousIndex() > 0) {
                                comment.append("\r\n");
                            }
                            comment.append(commentLine);
                        }

                        // An abort while joining leaves a partial comment, so the change set loop
                        // is left here instead of posting it; the outer loop's abort check then
                        // ends the scan.
                        if (job.isAborted()) {
                            break;
                        }
                        Matcher matcher = pattern.matcher(comment);
                        // find() is called once, so only the first match in a comment is used:
                        // with the pattern ID-(\d+) and the comment "ID-7, ID-9", only issue "7"
                        // gets the comment.
                        if (matcher.find()) {
                            // We found a defect ID! Determine it's real value.
                            String defectId = null;
                            // With at least one capturing group the first group is the id; with
                            // none the whole match is used.
                            if (matcher.groupCount() > 0) {
                                defectId = matcher.group(1);
                            } else {
                                defectId = matcher.group();
                            }

                            // Add the additional comment to the TrackerAddCommentCommand
                            addCommentCommand = new TrackerAddCommentCommand(
                                    ParameterResolver.getSecurePropertyValues());
                            addCommentCommand.setUsername(username);
                            addCommentCommand.setPassword(password);
                            addCommentCommand.setServerName(serverName);
                            addCommentCommand.setProjectName(projectName);
                            addCommentCommand.setId(defectId);
                            // The additional comment follows on its own line; when none is
                            // configured it is empty, so the posted text ends with a trailing
                            // CRLF.
                            addCommentCommand.setComment(comment + "\r\n"
                                    + additionalComment);

                            // Each matching change set gets its own command run, so an issue named
                            // in several change sets receives one comment per change set.
                            getExecutor().execute(addCommentCommand,
                                    "Add Comment to Issue:" + defectId,
                                    getAgent());
                        }
                        else {
                            log.debug("Did not find "
                                    + integration.getIssueIdPattern() + " in "
                                    + comment);
                        }
                    }
                }
            }
        }
        // Handle bad stuff: re-throw it as a CommandException
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    @Override
    protected synchronized void abort0() {
        try {
            if (addCommentCommand != null) {
                addCommentCommand.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }
}
