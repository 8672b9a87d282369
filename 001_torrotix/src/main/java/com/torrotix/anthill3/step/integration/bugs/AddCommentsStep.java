/*
 * Posts each change set's comment to every issue key found in it, sending one command per issue to
 * the configured bug server. perform validates the settings, resolves the server credentials,
 * makes sure a stored IssueTracker record exists, then walks the change sets. For each change set,
 * getIssueKeysFromChangeSet gathers keys from a change set property and a regex over the comment.
 * For each key it builds a fresh command from createCommand and runs it on the server or on an
 * agent. A job abort ends the step quietly at any of these checkpoints, and the fail mode decides
 * at the end whether "issue not found" failures fail the step.
 */
package com.torrotix.anthill3.step.integration.bugs;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration;
import com.torrotix.anthill3.domain.integration.issues.IssueTracker;
import com.torrotix.anthill3.domain.integration.issues.IssueTrackerFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.bugdriver3.AddCommentsCommand;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Base class for adding change set comments to issues on issue tracking server(s).
 * 
 */
public abstract class AddCommentsStep
    extends BugServerIntegrationStep {
    
    /** Logging */
    private static final Logger log = Logger.getLogger(AddCommentsStep.class.getName());

    /**
     * Source of every setting read here: fail mode, additional comment, issue ID pattern and
     * change set property name.
     */
    protected AddCommentsIntegration integration = null;
    /**
     * CTOR
     * 
     * @param  integration  integration to use to get proper settings.
     */
    public AddCommentsStep(AddCommentsIntegration integration) {
        this.integration = integration;
    }
    
    /**
     * Get integration.
     * 
     * @return  integration.
     */
    protected AddCommentsIntegration getIntegration() {
        return integration;
    }
    

    
    /**
     * Performs this step.
     * 
     * @throws  CommandException  if problem occurs during execution.
     */
    public void perform() throws CommandException {
        try {
            Job job = getJob();
            // Runs before any credentials are resolved, so a step with neither a pattern nor a
            // property, or with a bad regex, fails before contacting anything.
            validateReadyForExecution();
            
            BugServer bugServer = getBugServer();
    
            String serverUrl = ParameterResolver.resolve(bugServer.getServerUrl());
            String username = ParameterResolver.resolve(bugServer.getUsername());
            String password = ParameterResolver.resolve(bugServer.getPassword());
    
            // if there was no password, try to get one using passwordScript.
            if (bugServer.getPasswordScript() != null
                && (password == null || password.length() == 0)) {
    
                // The password script is only consulted when the server defines one and the
                // resolved password came back null or empty.
                password = ParameterResolver.resolve(bugServer.getPasswordScript());
            }
    
            // An abort returns normally rather than throwing, so the step ends without error and
            // posts nothing.
            if (job.isAborted()) {
                log.warn("Step was aborted");
                return;
            }
    
    
            IssueTracker issueTracker =
                IssueTrackerFactory.getInstance().restoreForName(bugServer.getIssueTrackerName());
            
            // When no tracker with the server's tracker name is stored yet, one is created and
            // persisted under that name.
            if (issueTracker == null) {
                issueTracker = new IssueTracker();
                issueTracker.setName(bugServer.getIssueTrackerName());
    
                issueTracker.store();
            }
            
            AddCommentsIntegration.FailMode failMode = getIntegration().getFailMode();
            String additionalComment = getIntegration().getAdditionalComment();
            // A null additional comment becomes empty, so the body is the change set comment plus
            // "\r\n". For example, "Fix A-1" gives "Fix A-1\r\n" rather than ending in "null".
            if (additionalComment != null) {
                additionalComment = ParameterResolver.resolve(additionalComment);
            }
            else {
                additionalComment = "";
            }
            
            List<RepositoryChangeSet> changeSets = new ArrayList<RepositoryChangeSet>(
                Arrays.asList(ChangeSetHelper.getChangeSetArray()));
            
            // An empty list only logs. The loop then does nothing, and under FAIL_ON_NO_UPDATES
            // the final check throws because issuesUpdated stays 0.
            if (changeSets.isEmpty()) {
                log.warn("No change sets found, either there were no changes or GetChangeLogStep was not run.");
                
            }
            
            // Counts successful executions across all change sets. A key that appears in two
            // change sets is commented on, and counted, twice.
            int issuesUpdated = 0;
            // Collects not-found failures so that non-fast modes can keep going and decide at the
            // end.
            Set<CommandException> issueNotFoundExceptions = new HashSet<CommandException>();
            for (RepositoryChangeSet changeSet : changeSets) {
            	
                if (job.isAborted()) {
                    log.warn("Step was aborted");
                    return;
                }
                
                // Get the issue keys
                Set<String> issueIdSet = getIssueKeysFromChangeSet(changeSet);
                log.info(issueIdSet.size() + " issues found");
                // Keys are unique within one change set but not across change sets.
                for (String issueKey : issueIdSet) {
                	
                    if (job.isAborted()) {
                        log.warn("Step was aborted");
                        return;
                    }
                    
                    // Make us a command
                    command = createCommand();
                    // Each issue gets a new command carrying the same resolved credentials. The
                    // inherited command field is overwritten on every pass.
                    command.setServerUrl(new VString(serverUrl));
                    command.setUserName(new VString(username));
                    command.setPassword(new VString(password));
                    
                    
                    // Only AddCommentsCommand implementations can take an issue ID and body.
                    // Anything else stops the whole step with a CommandException.
                    if (command instanceof AddCommentsCommand) {
                    	
                    	AddCommentsCommand addCommentsCommand = (AddCommentsCommand)command;
                    	
                    	addCommentsCommand.setBugId(issueKey);
                    	
                    	
                    	addCommentsCommand.setCommentBody(changeSet.getComment() + "\r\n" + additionalComment);
                    	
                    	
                        if (command instanceof Command) {
                        	
                            Command cmd = (Command) command;
                            try {
                            	
                                // The bug server setting decides whether the command runs on the
                                // server itself or on the step's agent.
                                if (getBugServer().isRunServerSide()) {
                                	
                                    getExecutor().execute(cmd, "Add Comment to Issue: " + issueKey);
                                }
                                else {
                                	
                                    getExecutor().execute(cmd, "Add Comment to Issue: " + issueKey, getAgent());
                                }
                                
                                issuesUpdated++;
                            }
                            catch (CommandException e) {
                                // only handle the issue not found case
                                String message = e.getMessage();
                                // Not-found is recognised only by this message prefix. Any other
                                // command failure is rethrown at once, whatever the fail mode.
                                boolean notFound = (message != null
                                                        && message.startsWith("Could not locate issue with id"));
                                
                                if (notFound) { 
                                    log.warn("Issue " + issueKey + " not found");
                                    issueNotFoundExceptions.add(e);
                                    // FAIL_FAST stops at the first missing issue. Other modes
                                    // record the failure and move on to the next key.
                                    if (failMode == AddCommentsIntegration.FailMode.FAIL_FAST) {
                                        throw e;
                                    }
                                }
                                else {
                                    throw e;
                                }
                            }
                        }
                        else {
                            throw new IllegalStateException("Received a command that does not implement Command: " + command.getClass().getName());
                        }
                    }
                    else {
                        log.error("The command created is not valid. It must implement AddCommentsCommand");
                        throw new CommandException("The command created is not valid. It must implement AddCommentsCommand");
                    }
                }
            }
            
            // Example with FAIL_ON_NO_UPDATES, three keys and two of them missing: issuesUpdated
            // is 1, so this branch is skipped. The else-if then throws a stored not-found
            // exception. With 0 updates it throws "No issues found to update." instead.
            if (failMode == AddCommentsIntegration.FailMode.FAIL_ON_NO_UPDATES && issuesUpdated == 0) {
                throw new CommandException("No issues found to update.");
            }
            else if (!issueNotFoundExceptions.isEmpty()) {
                log.error("Failed to add comments to " + issueNotFoundExceptions.size() + " issues");
                // WARN_ONLY only logs the failure count. Every other mode fails the step with one
                // of the collected exceptions.
                if (failMode != AddCommentsIntegration.FailMode.WARN_ONLY) {
                	
                    // HashSet iteration order is unspecified, so which not-found exception is
                    // reported is not fixed when several were collected.
                    throw issueNotFoundExceptions.iterator().next();
                }
            }
        }
        catch (CommandException e) {
            // CommandExceptions pass through unchanged, so the catch below does not wrap them a
            // second time.
            throw e;
        }
        catch (Throwable t) {
            // Every other throwable, including runtime exceptions, is wrapped with its message and
            // kept as the cause.
            throw new CommandException(t.getMessage(), t);
        }
    }
    
    /**
     * Validate the settings on this step.
     * 
     * @throws  CommandException  if problem occurs during execution 
     * @throws  PersistenceException  if problem occurs during execution
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        String patternString = getIntegration().getIssueIdPattern();
        String changeSetPropertyName = getIntegration().getChangeSetPropertyName();
        
        if (patternString != null) {
            try {
                // Compiled only to check the syntax; the result is discarded.
                // getIssueKeysFromChangeSet compiles the pattern again for each change set.
                Pattern.compile(patternString);
            }
            catch (PatternSyntaxException pse) {
                throw new CommandException("Issue ID pattern is not a valid regular expression: " + pse.getMessage());
            }
        }
        
        // At least one issue ID source is required; either one alone is enough.
        if (patternString == null && changeSetPropertyName == null) {
            throw new CommandException("No configuration is set to retrieve issue IDs for this step.");
        }
        
        // The superclass checks run only after this class's own checks have passed.
        super.validateReadyForExecution();
    }
    
    /**
     * Get the set of issue keys from a changeset's property and comment
     * 
     * @param changeSet the changeset to use
     * @return a set of strings containing the keys, never null
     */
    protected Set<String> getIssueKeysFromChangeSet(RepositoryChangeSet changeSet) {

    	// Find the issue keys.
        Set<String> issueIdSet = new LinkedHashSet<String>();

            // use the change set property to derive any matching id's
            String propertyName = getIntegration().getChangeSetPropertyName();

            // Property keys are added before pattern keys. The LinkedHashSet keeps that order and
            // drops repeats: a property giving [A-1] and a comment giving [A-1, B-2] yield {A-1,
            // B-2}.
            if (propertyName != null) {
                String issueKeys[] = findIssueKeysUsingProperty(changeSet, propertyName);
                
                if (issueKeys == null || issueKeys.length == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Did not find issue IDs for property " + propertyName);
                    }
                }
                else {
                	Collections.addAll(issueIdSet, issueKeys);
                }
            }

            // use the pattern and the change set comment to derive any matching id's
            String issueIdPattern = getIntegration().getIssueIdPattern();
            if (issueIdPattern != null) {
                // Compiled on every call; a syntax error would already have failed
                // validateReadyForExecution when perform ran it first.
                Pattern pattern = Pattern.compile(issueIdPattern);
                String[] issueKeys =
                        findIssueKeysUsingComment(changeSet, pattern);

                if (issueKeys == null || issueKeys.length == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Did not find " + issueIdPattern + " in " + changeSet.getComment());
                    }
                }
                else {
                	Collections.addAll(issueIdSet, issueKeys);
                }
            }
            // Never null. It is empty when neither source matched, and the caller then just logs
            // "0 issues found".
            return issueIdSet;
    }

}
