/*
 * Posts comments to AccuWork issues named in the job's change set comments. perform checks the bug
 * id pattern, restores the AccuWork settings and resolves the issue database, user name and
 * password. It then runs one add-comment command through the executor for each change set whose
 * comment matches the pattern. The command in flight is held in a field so abort0 can abort it,
 * and the job's abort flag is checked before each change set.
 */
package com.torrotix.anthill3.step.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.bugs.accuwork.AccuWorkAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.accuwork.AccuWorkSettings;
import com.torrotix.anthill3.domain.singleton.bugs.accuwork.AccuWorkSettingsFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.accuwork.AccuWorkAddCommentCommand;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class AccuWorkAddCommentsStep extends IntegrationStep {

    private static final Logger log =
            Logger.getLogger(AccuWorkAddCommentsStep.class.getName());

    /**
     * Integration supplying the bug id pattern, the extra comment text and the additional form
     * fields; set once by the constructor.
     */
    private AccuWorkAddCommentsIntegration publisher = null;
    /**
     * Most recently created add-comment command, replaced for each matching change set and read by
     * abort0; it stays null until the first match.
     */
    private AccuWorkAddCommentCommand addCommentCommand = null;

    public AccuWorkAddCommentsStep(AccuWorkAddCommentsIntegration publisher) {
        super();

        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        // Any failure other than a CommandException, including a PersistenceException from the
        // checks or the settings restore, is rewrapped by the last catch, so callers only see
        // CommandException.
        try {
            Job job = getJob();
            validateReadyForExecution();

            // Runs after validateReadyForExecution has already rejected a null or malformed
            // pattern string.
            Pattern pattern = Pattern.compile(publisher.getBugIdPattern());
            AccuWorkSettings accuwork = AccuWorkSettingsFactory
                    .getInstance().restore();
            String issueDB = resolve(accuwork.getIssueDB());
            String username = resolve(accuwork.getUsername());
            // A stored password takes precedence; the password script is resolved only when the
            // stored value is null or empty.
            String password = accuwork.getPassword();
            if (accuwork.getPasswordScript() != null
                    && (password == null || password.length() == 0)) {
                password = resolve(accuwork.getPasswordScript());
            }

            if (!job.isAborted()) {
                String additionalComment = publisher.getAdditionalComment();
                if (additionalComment != null) {
                    additionalComment = ParameterResolver
                            .resolve(additionalComment);
                }
                else {
                    // With no additional comment configured, each posted comment ends with a bare
                    // CRLF.
                    additionalComment = "";
                }

                RepositoryChangeSet[] changeSets = ChangeSetHelper
                        .getChangeSetArray();

                log.debug("Found " + changeSets.length + " change sets");

                if (changeSets.length == 0) {
                    log
                            .warn("No change sets found, either there were no "
                                    + "changes or GetChangeLogStep was not run.");
                }

                // The password is added to the secure value set that each command is given when it
                // is constructed.
                Set<String> secureValues = ParameterResolver
                        .getSecurePropertyValues();
                secureValues.add(password);

                // Checking the abort flag on every pass stops the loop between commands; an abort
                // during a running command goes through abort0 instead.
                for (int i = 0; i < changeSets.length && !job.isAborted(); i++) {
                    RepositoryChangeSet changeSet = changeSets[i];

                    String comment = changeSet.getComment();

                    if (StringUtil.isEmpty(comment)) {
                        continue;
                    }

                    Matcher matcher = pattern.matcher(comment);

                    // Only the first match in a comment is used, and a bug referenced in several
                    // change sets gets one comment per change set.
                    if (matcher.find()) {
                        String bugKey = null;

                        // With a capturing group, the pattern BUG-(\d+) on "Fixes BUG-42" yields
                        // 42; without groups, BUG-\d+ yields the whole match BUG-42.
                        if (matcher.groupCount() > 0) {
                            bugKey = matcher.group(1);
                        }
                        else {
                            bugKey = matcher.group();
                        }

                        // Stored in the field before execution so that abort0 reaches the command
                        // that is currently running.
                        addCommentCommand = new AccuWorkAddCommentCommand(
                                secureValues);

                        addCommentCommand.setIssueDB(issueDB);
                        addCommentCommand.setUserName(username);
                        addCommentCommand.setPassword(password);
                        addCommentCommand.setId(bugKey);
                        addCommentCommand.setComment(comment + "\r\n"
                                + additionalComment);

                        // The form field list is copied into an array of the same size because the
                        // command takes an array.
                        List<String> additionalFormFields = publisher
                                .getAdditionalFormFields();
                        String[] additionalFormFieldArray =
                                new String[additionalFormFields.size()];
                        additionalFormFields.toArray(additionalFormFieldArray);
                        addCommentCommand
                                .setAdditionalFormFields(additionalFormFieldArray);

                        getExecutor().execute(addCommentCommand,
                                "Add Comment to Issue:" + bugKey);
                    }
                    else {
                        log.debug("Did not find " + publisher.getBugIdPattern()
                                + " IN " + comment);
                    }
                }
            }
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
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
            if (this.addCommentCommand != null) {
                addCommentCommand.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }

    /**
     * Checks only that the bug id pattern is set and is a valid regular expression, reporting
     * either problem as a CommandException; the AccuWork settings are not checked here.
     */
    protected void validateReadyForExecution() throws CommandException,
            PersistenceException {
        String patternString = publisher.getBugIdPattern();

        // be sure the pattern is set
        if (patternString == null) {
            throw new CommandException(
                    "Id Pattern was not set for the publisher");
        }

        // be sure the pattern is a valid regular expression
        try {
            Pattern.compile(patternString);
        }
        catch (PatternSyntaxException pse) {
            throw new CommandException("Id Pattern was not a valid "
                    + "Regular Expression", pse);
        }
    }
}
