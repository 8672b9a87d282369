/*
 * Scans the commit comments of the current build life's change sets with a configured regular
 * expression and collects the distinct bug ids it finds. It then fetches those bugs' details from
 * the Bugzilla server in one command, records each bug as an Issue under a tracker named BUGZILLA,
 * and merges the bugs into a Velocity template to write bugs.html under the publisher's publish
 * path. perform validates the settings first, then fills a key list and a key-to-change-set map;
 * the map is later looked up by the id each returned bug carries, to attach change sets to its
 * Issue. The details command is kept in a field so the synchronized abort0 can cancel it while it
 * runs. Failures other than CommandException are wrapped in a CommandException.
 */
package com.torrotix.anthill3.step.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.bugs.bugzilla.BugzillaBugReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueFactory;
import com.torrotix.anthill3.domain.integration.issues.IssueTracker;
import com.torrotix.anthill3.domain.integration.issues.IssueTrackerFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServer;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServerFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetBuildLifeView;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.bugzilla.BugzillaBug;
import com.torrotix.bugdriver3.bugzilla.BugzillaBugComment;
import com.torrotix.bugdriver3.bugzilla.BugzillaGetBugDetailsCommand;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * Runs the Bugzilla command to get the bug details for all the bugs in the change sets.
 * Creates a bug report.
 */
public class BugzillaBugReportPublisherStep extends IntegrationStep {

    private static final Logger log = Logger.getLogger(
            BugzillaBugReportPublisherStep.class.getName());

    /**
     * Integration configuration supplying the bug id pattern, the dependency change log flag and
     * the safe name used to build the publish path.
     */
    private BugzillaBugReportIntegration publisher = null;
    /**
     * Created only when at least one key was found and the job is not aborted; while it is null,
     * abort0 has nothing to cancel.
     */
    private BugzillaGetBugDetailsCommand getIssueDetailsCommand = null;

    public BugzillaBugReportPublisherStep(BugzillaBugReportIntegration publisher) {
        this.publisher = publisher;
    }

    @Override
    public void perform()
            throws CommandException {
        try {
            Job job = getJob();
            BuildLife buildLife = BuildLifeLookup.getCurrent();
            // Null when there is no previous build life; the dependency change log branch below
            // then cannot run, and only the current change sets are read.
            BuildLife since = buildLife.getPrevBuildLife();

            // Runs before the pattern is compiled below, so a null or malformed pattern fails with
            // a descriptive CommandException instead of a wrapped NullPointerException or
            // PatternSyntaxException.
            validateReadyForExecution();

            // Distinct bug keys in first-seen order; the map below holds, for each key, the change
            // sets whose comments mention it.
            ArrayList<String> bugKeyList = new ArrayList<String>();
            HashMap<String, List<RepositoryChangeSet>> issueIdToChangeSetListMap =
                    new HashMap<String, List<RepositoryChangeSet>>();

            String patternString = publisher.getBugIdPattern();
            Pattern pattern = Pattern.compile(patternString);

            // pull the url, username, password out of the server settings for bugzilla.
            BugzillaServer bugzilla = BugzillaServerFactory.getInstance().restore();
            String serverUrl = ParameterResolver.resolve(bugzilla.getServerUrl());
            String username = ParameterResolver.resolve(bugzilla.getUserName());
            // The stored password is used as it is; the password script is resolved only when that
            // password is null or empty.
            String password = bugzilla.getPassword();
            if (bugzilla.getPasswordScript() != null
                    && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(bugzilla.getPasswordScript());
            }

            // Stays null when the job was already aborted, but the key list then stays empty, so
            // the fetch that uses the tracker is skipped too.
            IssueTracker issueTracker = null;

            // if job is aborted skip change set check
            if (!job.isAborted()) {
                // Make sure we have an issue tracker
                issueTracker = IssueTrackerFactory.getInstance().restoreForName("BUGZILLA");
                // The tracker is found by the fixed name BUGZILLA and stored on first use, so
                // later runs attach their Issues to the same tracker.
                if (issueTracker == null) {
                    issueTracker = new IssueTracker();
                    issueTracker.setName("BUGZILLA");
                    issueTracker.store();
                }

                RepositoryChangeSet[] changeSets = null;

                // With dependency change logs on and a previous build life present, change sets
                // are taken from each view covering this build life and its dependencies back to
                // the previous one; otherwise only this build life's change sets are read.
                if (publisher.isIncludeDependencyChangeLogs() && since != null) {
                    ChangeSetBuildLifeView[] views = ChangeSetHelper.getChangeSetViewArrayWithDependencies(buildLife, since);
                    changeSets = new RepositoryChangeSet[views.length];
                    for (int v = 0; v < views.length; v++) {
                        changeSets[v] = views[v].getChangeSet();
                    }
                }
                else {
                    changeSets = ChangeSetHelper.getChangeSetArray();
                }

                // go through the change sets looking for the patterns.
                // This block populates the bugKeyList with a unique set of bug keys.
                log.debug("Found " + changeSets.length + " change sets");
                if (changeSets.length == 0) {
                    log.warn("No change sets found, either there were no changes or a GetChangeLogStep was not run.");
                }

                // The abort flag is rechecked before each change set so a long scan stops early;
                // any keys already found are then not fetched, because the fetch condition tests
                // the flag again.
                for (int i = 0; i < changeSets.length && !job.isAborted(); i++) {
                    RepositoryChangeSet changeSet = changeSets[i];

                    // gets the comment textbox contents that the checkin had.
                    String comment = changeSet.getComment();

                    // skip change sets without a comment.
                    if (!StringUtil.isEmpty(comment)) {

                        // now match on the specified pattern from the gui.
                        Matcher matcher = pattern.matcher(comment);

                        // This while will parse out all the patterns found. I suppose that
                        // it's possible to have more than one bug id within each commit message.
                        while (matcher.find()) {
                            String bugKey = null;
                            // With a capture group, the first group is the key, otherwise the
                            // whole match; e.g. pattern "bug (\d+)" on "fix bug 42" yields "42",
                            // while "bug \d+" yields "bug 42".
                            if (matcher.groupCount() > 0) {
                                bugKey = matcher.group(1);
                            }
                            else {
                                bugKey = matcher.group();
                            }

                            // Keeps each key once, in first-seen order. A key already in the list
                            // is not added again, but each key maps to every change set in which
                            // it appears.
                            if (!bugKeyList.contains(bugKey)) {
                                bugKeyList.add(bugKey);
                            }

                            // Each key's list is created on first sight of that key and shared by
                            // every later match of it.
                            List<RepositoryChangeSet> issueChangeSetList =
                                    issueIdToChangeSetListMap.get(bugKey);

                            if (issueChangeSetList == null) {
                                issueChangeSetList = new ArrayList<RepositoryChangeSet>();

                                issueIdToChangeSetListMap.put(bugKey, issueChangeSetList);
                            }

                            // A change set is listed once per key, even when its comment names the
                            // same key twice.
                            if (!issueChangeSetList.contains(changeSet)) {
                                issueChangeSetList.add(changeSet);
                            }
                        }
                    }

                    if (bugKeyList.isEmpty()) {
                        log.debug("Did not find " + pattern.pattern() + " IN " + comment);
                    }

                    log.info(bugKeyList.size() + " issues found in change comments");
                }
            }


            // fetch the details of the found bugs and build the report.
            if (bugKeyList.size() > 0 && !job.isAborted()) {
                // Call the command to get the bug details.
                getIssueDetailsCommand = new BugzillaGetBugDetailsCommand(ParameterResolver.getSecurePropertyValues());
                // The credentials resolved at the start of perform are used here; validation has
                // already rejected a null URL, user name or password.
                getIssueDetailsCommand.setServerUrl(serverUrl);
                getIssueDetailsCommand.setUsername(username);
                getIssueDetailsCommand.setPassword(password);

                // Every key goes into the one command, so details for all bugs come from a single
                // execution.
                ListIterator<String> itr = bugKeyList.listIterator();
                while (itr.hasNext()) {
                    String bugKey = itr.next();
                    getIssueDetailsCommand.addtBugId(bugKey);
                }

                // The command runs through the step's executor, whose result is cast here to a
                // list of BugzillaBug.
                ArrayList<BugzillaBug> bugs = (ArrayList<BugzillaBug>)getExecutor().execute(
                    getIssueDetailsCommand,"Get Issue Details from Bugzilla");

                // start making the report.
                InputStream templateStream = BugzillaBugReportIntegration.class.getResourceAsStream("bugzillaBugReport.vm");

                // Each template line is prefixed with the platform line separator, so the text
                // keeps its line breaks and begins with one extra separator.
                String newline = System.getProperty("line.separator");
                StringBuilder template = new StringBuilder();
                // When the template resource cannot be found the stream is null, the reader cannot
                // be built, and the step fails with a wrapped CommandException.
                BufferedReader br = new BufferedReader(new InputStreamReader(templateStream));

                try {
                    // read in and append each line to the template.
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        template.append(newline + line);
                    }
                } finally {
                    try {
                        br.close();
                    }
                    catch (IOException e) {
                        log.warn("Unable to close input stream: " + e.getMessage(), e);
                    }
                }

                BugzillaBug bugArray[] = new BugzillaBug[bugs.size()];
                bugs.toArray(bugArray);

                // Each returned bug is matched to a stored Issue by tracker and the id the server
                // reported, then updated from the bug's fields.
                for (int i = 0; i < bugArray.length; i++) {
                    BugzillaBug element = bugArray[i];

                    // Get the issue ID
                    String issueId = element.getId();

                    // Try to find an existing Issue
                    Issue issue = IssueFactory.getInstance().restoreForIssueTrackerAndIssueId(
                            issueTracker, issueId);

                    // Create one if it doesn't exist yet
                    if (issue == null) {
                        // A missing Issue is stored immediately with only its tracker and id; the
                        // fields below are then set on that same object.
                        issue = new Issue();
                        issue.setIssueTracker(issueTracker);
                        issue.setIssueId(issueId);
                        issue.store();
                    }

                    // Update the Issue
                    List<BugzillaBugComment> commentList = element.getComments();
                    // The first comment serves as the description; a bug with no comments gets an
                    // empty description.
                    String description = "";
                    if (commentList.size() > 0) {
                        BugzillaBugComment descriptionComment = commentList.get(0);
                        description = descriptionComment.getText();
                    }

                    issue.setName(element.getName());
                    issue.setType(element.getPriority());
                    issue.setStatus(element.getStatus());
                    issue.setDescription(description);
                    issue.setLastDate(new Date());

                    // Get the URL for that specific issue
                    String issueUrl = issueTracker.getServerIssueUrl();

                    if (!StringUtils.isEmpty(issueId)
                            && !StringUtils.isEmpty(issueUrl)) {
                        issueUrl = issueUrl.replace("${issueId}", issue.getIssueId());
                    }

                    issueUrl = resolve(issueUrl);

                    issue.setIssueUrl(issueUrl);

                    // The map is keyed by the matched text, so change sets attach only when the id
                    // returned for a bug equals the key matched in the comments.
                    List<RepositoryChangeSet> issueChangeSetList =
                            issueIdToChangeSetListMap.get(issueId);

                    if (issueChangeSetList != null) {
                        for (int c = 0; c < issueChangeSetList.size(); c++) {
                            RepositoryChangeSet issueChangeSet =
                                    issueChangeSetList.get(c);

                            // Null entries are skipped when attaching change sets to the Issue.
                            if (issueChangeSet != null) {
                                issue.addChangeSet(issueChangeSet);
                            }
                         }
                    }
                }

                // set up the Velocity engine used to merge the report template.
                VelocityEngine velocity = new VelocityEngine();

                // An empty macro library setting keeps the engine from loading a global macro
                // file; engine logging is routed to log4j.
                velocity.setProperty(
                    VelocityEngine.VM_LIBRARY, "");
                velocity.setProperty("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");

                // The engine must be initialised before evaluate is called below.
                velocity.init();

                Context context = new VelocityContext();

                String bugzillaUrl = serverUrl;
                if (!serverUrl.startsWith("http")) {
                    bugzillaUrl = "http://" + serverUrl;
                }

                // These put statements create meaning that can be used in the template.
                context.put("bugArray", bugs);
                // The context key bugArray holds the list of bugs, not the array built above.
                context.put("bugzillaUrl", bugzillaUrl);
                context.put("anthillUrl", ServerSettingsFactory.getInstance().restore().getExternalUrl());
                context.put("buildLife", BuildLifeLookup.getCurrent());
                // Formats the time on a 12-hour clock with an AM/PM marker and a numeric zone
                // offset.
                context.put("date", new SimpleDateFormat("MM/dd/yyyy hh:mm a Z").format(new Date()));

                // Evaluate the template and write the report to bugs.html
                log.debug("about to eval" + bugs.size() + " bugs in report");
                VarService vs = VarService.getInstance();
                // The publish path depends on the job trace and the publisher's safe name;
                // VarService then resolves it to the directory that receives bugs.html.
                String publishPathStr = PublishPathHelper.getInstance().getPublishPath(job.getJobTrace(), publisher.getSafeName());
                String artifactsPathStr = vs.resolve(publishPathStr);
                File reportFile = new File(artifactsPathStr, "bugs.html");
                // Missing parent directories are created; if creation fails, an IOException is
                // thrown and wrapped in a CommandException.
                if (!reportFile.getParentFile().exists()) {
                    if (!reportFile.getParentFile().mkdirs()){
                        throw new IOException("Unable to create parent directories for file '" + reportFile.getPath() + "'.");
                    }
                }
                // FileWriter writes the report in the platform's default character encoding.
                FileWriter writer = new FileWriter(reportFile);
                try {
                    velocity.evaluate(context, writer, "", template.toString());
                }
                finally {
                    try {
                        writer.close();
                    }
                    catch (IOException e) {
                        log.warn("Unable to close output stream: " + e.getMessage(), e);
                    }
                }

            }
        }
        catch (CommandException e) {
            // CommandExceptions pass through unchanged; anything else, including Errors, is
            // wrapped with its message and cause.
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Cancels any potential long running commands.
     */
    @Override
    protected synchronized void abort0() {
        // Cancels the details command only once it exists; a CommandException from the abort is
        // logged, not thrown.
        try {
            if (getIssueDetailsCommand != null) {
                getIssueDetailsCommand.abort();
            }
        }
        catch (CommandException e) {
            log.error("Failure during abort: " + e.getMessage(), e);
        }
    }


    /**
     * Checks to make sure everything has been set.
     *
     * @throws CommandException
     * @throws PersistenceException
     */
    protected void validateReadyForExecution()
            throws CommandException, PersistenceException {
        // The pattern must be non-null and must compile, because perform compiles it without
        // further checks.
        String patternString = publisher.getBugIdPattern();
        if (patternString == null) {
            throw new CommandException("Id Pattern was not set for the publisher");
        }
        try {
            Pattern.compile(patternString);
        }
        catch (PatternSyntaxException pse) {
            throw new CommandException("Id Pattern was not a valid Regular Expression", pse);
        }

        BugzillaServer bugzilla = BugzillaServerFactory.getInstance().restore();
        // A null restore means the Bugzilla server settings were never configured.
        if (bugzilla == null) {
            throw new CommandException("Bugzilla Server Settings have not been configured");
        }

        String baseUrl = ParameterResolver.resolve(bugzilla.getServerUrl());
        String username = ParameterResolver.resolve(bugzilla.getUserName());
        String password = bugzilla.getPassword();
        // Uses the same password rule as perform, so validation checks the value that perform will
        // actually send.
        if (bugzilla.getPasswordScript() != null
                && (password == null || password.length() == 0)) {
            password = ParameterResolver.resolve(bugzilla.getPasswordScript());
        }

        // Only null values are reported, and empty strings pass; when the URL and password are
        // both null, the message ends "configured:Bugzilla Server URL, Password".
        if (baseUrl == null || username == null || password == null) {
            StringBuilder errorMsg = new StringBuilder();

            if (baseUrl == null) {
                errorMsg.append("Bugzilla Server URL");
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

            throw new CommandException("The following aspects of the Bugzilla Server Settings are not configured:" +
                errorMsg.toString());
        }
    }
}
