/*
 * Posts change-set comments to the Rally issues they mention, with an optional extra comment
 * appended to each. perform first validates the configuration, then resolves the server URL and
 * credentials, makes sure an issue tracker record exists under the server's tracker name, and
 * scans the current change sets. For each comment whose text matches the issue id pattern, it
 * builds a RallyAddIssueCommentCommand for the first match and hands it to the executor. The
 * latest command is kept in a field so that abort0 can abort it. The job's abort flag is checked
 * before the scan and between change sets, so an abort stops further comments without raising an
 * error.
 */
package com.torrotix.anthill3.step.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.rally.RallyAddCommentsIntegration;
import com.torrotix.anthill3.domain.integration.issues.IssueTracker;
import com.torrotix.anthill3.domain.integration.issues.IssueTrackerFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServer;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.rally.RallyAddIssueCommentCommand;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class RallyAddCommentsStep extends IntegrationStep {

    private static final Logger log = Logger.getLogger(RallyAddCommentsStep.class.getName());

    private static final long serialVersionUID = 359178429614429712L;

    /**
     * Supplies the issue id pattern and the optional additional comment. It is set once by the
     * constructor.
     */
    private RallyAddCommentsIntegration publisher = null;
    /**
     * Holds the most recently created comment command. It is volatile so that abort0, which
     * synchronizes on the step rather than on perform, sees the latest assignment.
     */
    private volatile RallyAddIssueCommentCommand addCommentCommand = null;

    public RallyAddCommentsStep(RallyAddCommentsIntegration publisher) {
        super();
        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();

            // Runs before the compile below, so a null or malformed pattern fails with a specific
            // message instead of the generic wrapper at the end of perform.
            validateReadyForExecution();
            
            Pattern pattern = Pattern.compile(publisher.getIssueIdPattern());
            
            // Obtain the Rally server URL and credentials
            
            RallyServer rally = RallyServerFactory.getInstance().restore();
            
            String baseUrl = ParameterResolver.resolve(rally.getServerUrl());
            String username = ParameterResolver.resolve(rally.getUsername()); 
            String password = rally.getPassword();
            // The stored password wins. The password script is resolved only when the stored
            // password is null or empty; for example, a stored "" with a script set uses the
            // script's result.
            if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(rally.getPasswordScript());
            }

            // If the job was aborted during setup, no tracker is created and no comments are sent.
            if (!job.isAborted()) {

                // Lookup the issue tracker by name, if none found construct a new one

                IssueTracker issueTracker = IssueTrackerFactory.getInstance().restoreForName(rally.getIssueTrackerName());
                // When no tracker with the server's tracker name exists, one is created and stored
                // under that name.
                if (issueTracker == null) {
                    issueTracker = new IssueTracker();
                    issueTracker.setName(rally.getIssueTrackerName());
                    issueTracker.store();
                }

                // A null additional comment becomes "", so the text at 111 never contains the word
                // "null". For example, comment "DE42 fix" with no extra text sends "DE42 fix\r\n".
                String additionalComment = publisher.getAdditionalComment();
                if (additionalComment != null) {
                    additionalComment = ParameterResolver.resolve(additionalComment);
                }
                else {
                    additionalComment = "";
                }

                // Collect the change sets to scan for issue ids

                RepositoryChangeSet [] changeSets = ChangeSetHelper.getChangeSetArray();
                
                log.debug("Found " + changeSets.length + " change sets");

                // An empty array only logs a warning; the loop then does nothing and the step
                // finishes normally.
                if (changeSets.length == 0) {
                    log.warn("No change sets found, either there were no changes or GetChangeLogStep was not run.");
                }

                // Add each change set comment to the Rally issue it references

                for (int i = 0; i < changeSets.length && !job.isAborted(); i++) {
                    RepositoryChangeSet changeSet = changeSets[i];
                    String comment = changeSet.getComment();

                    // Comments that StringUtil.isEmpty reports as empty are skipped without a log
                    // line.
                    if (!StringUtil.isEmpty(comment)) {
                        Matcher matcher = pattern.matcher(comment);
                        // Only the first match in each comment is used, so a comment naming two
                        // issues adds a comment to the first issue only.
                        if (matcher.find()) {
                            String bugKey = null;

                            // With a capture group, group 1 is the id; otherwise the whole match
                            // is used. For example, pattern "\[(DE\d+)\]" on "[DE42] fix" gives
                            // "DE42", while "DE\d+" also gives "DE42".
                            if (matcher.groupCount() > 0) {
                                bugKey = matcher.group(1);
                            }
                            else {
                                bugKey = matcher.group();
                            }
                            
                            // A new command is built for each matching change set and stored in
                            // the field before it runs, so abort0 always targets the current
                            // request.
                            addCommentCommand = new RallyAddIssueCommentCommand(ParameterResolver.getSecurePropertyValues());
                            addCommentCommand.setBaseUrl(baseUrl);
                            addCommentCommand.setUsername(username);
                            addCommentCommand.setPassword(password);
                            addCommentCommand.setObjectId(bugKey);
                            // The full change-set comment, not just the id, is sent, followed by
                            // CRLF and the additional comment.
                            addCommentCommand.setComment(comment + "\r\n" + additionalComment);

                            // Any exception from the executor ends the loop, so later change sets
                            // get no comment. A CommandException is rethrown as is; any other
                            // exception is wrapped.
                            getExecutor().execute(addCommentCommand,
                                    "Add Comment to Issue:" + bugKey);
                        }
                        else {
                            log.debug("Did not find " + publisher.getIssueIdPattern() + " IN " + comment);
                        }
                    }
                }
            }
        }
        catch (CommandException e) {
            // Rethrown unchanged so it is not wrapped a second time by the catch-all below.
            throw e;
        }
        catch (Throwable t) {
            // catch all so we can include additional information in a message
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
    
    /**
     * Validates that the step or builder is properly configured to run. Throws an exception if the configuration is invalid.
     * @throws CommandException Configuration is invalid
     * @throws PersistenceException The Rally server settings could not be restored
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        // The pattern is compiled here only to test it; the result is discarded.
        String patternString = publisher.getIssueIdPattern();
        // verify that there is an Issue ID Pattern set and that it is valid
        if (patternString == null) {
            throw new CommandException("Id Pattern was not set for the publisher");
        }
        else {
            try {
                Pattern.compile(patternString);
            }
            catch (PatternSyntaxException pse) {
                throw new CommandException("Id Pattern was not a valid Regular Expression", pse);
            }
        }

        // verify that the Rally server settings have something other than null for every option
        RallyServer rally = RallyServerFactory.getInstance().restore();
        if (rally == null) {
            throw new CommandException("Rally Server Settings have not been configured");
        }
        else {
            String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
            String username = ParameterResolver.resolve(rally.getUserName());
            String password = rally.getPassword();
            if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(rally.getPasswordScript());
            }
            // Only null values fail; an empty base URL or user name passes. The message lists each
            // missing setting in a fixed order, for example "...not configured:UserName, Password"
            // when both are null.
            if (baseUrl == null || username == null || password == null) {
                StringBuilder errorMsg = new StringBuilder();
                if (baseUrl == null) {
                    errorMsg.append("Rally Base URL");
                }
                if (username == null) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append(", ");
                    }
                    errorMsg.append("UserName");                                        
                }
                if (password == null) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append(", ");
                    }
                    errorMsg.append("Password");
                }
                throw new CommandException("The following aspects of the Rally Server Settings are not configured:" + errorMsg.toString());
            }
        }
    }
}
