/*
 * Finds Rally issue ids in change-set comments, records them as issues, and publishes an HTML
 * report of their details. perform validates the configuration, resolves the credentials, and
 * ensures a tracker record exists. It then gathers change sets, including those of dependencies
 * when configured and a previous build life exists. Every pattern match goes into an ordered,
 * duplicate-free id list and an id-to-change-set map. One RallyGetIssueDetailsCommand fetches all
 * ids; each returned bug creates or updates an Issue with its details, URL and change sets.
 * Finally a Velocity template is rendered into bugs.html under the job's publish path. Abort
 * checks guard each phase, and abort0 aborts the details request.
 */
package com.torrotix.anthill3.step.integration.bugs.rally;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.bugs.rally.RallyBugReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueFactory;
import com.torrotix.anthill3.domain.integration.issues.IssueTracker;
import com.torrotix.anthill3.domain.integration.issues.IssueTrackerFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServer;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServerFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetBuildLifeView;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.rally.RallyGetIssueDetailsCommand;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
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

public class RallyBugReportPublisherStep extends IntegrationStep {

    private static final Logger log = Logger.getLogger(RallyBugReportPublisherStep.class.getName());

    private static final long serialVersionUID = 359178429614429712L;

    private RallyBugReportIntegration publisher = null;
    /**
     * Set just before execution so abort0 has a request to abort; it stays null until the scan
     * finishes.
     */
    private RallyGetIssueDetailsCommand getIssueDetailsCommand = null;

    public RallyBugReportPublisherStep(RallyBugReportIntegration publisher) {
        super();
        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();

            BuildLife buildLife = BuildLifeLookup.getCurrent();

            // The previous build life may be null, for example on a first build. In that case only
            // the current change sets are used, even when dependency change logs are requested.
            BuildLife since = buildLife.getPrevBuildLife();

            validateReadyForExecution();

            // The list keeps ids in first-seen order without duplicates; the map groups change
            // sets per id. For example, change set A "DE1 DE2" and B "DE1" give the list [DE1,
            // DE2], with DE1 mapped to [A, B] and DE2 to [A].
            ArrayList<String> issueIdList = new ArrayList<String>();
            HashMap<String, List<RepositoryChangeSet>> issueIdToChangeSetListMap = new HashMap<String, List<RepositoryChangeSet>>();
    
            String patternString = publisher.getIssueIdPattern();
            Pattern pattern = Pattern.compile(patternString);
    
            // Obtain the Rally server URL and credentials
    
            RallyServer rally = RallyServerFactory.getInstance().restore();
    
            String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
            String username = ParameterResolver.resolve(rally.getUserName());
            String password = rally.getPassword();
            if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(rally.getPasswordScript());
            }

            IssueTracker issueTracker = null;
            Bug[] bugs = null;

            if (!job.isAborted()) {
    
                // Lookup the issue tracker by name, if none found construct a new one
    
                issueTracker = IssueTrackerFactory.getInstance().restoreForName(rally.getIssueTrackerName());
                if (issueTracker == null) {
                    issueTracker = new IssueTracker();
                    issueTracker.setName(rally.getIssueTrackerName());
                    issueTracker.store();
                }
    
                // Collect the change sets, including those of dependencies if configured

                RepositoryChangeSet[] changeSets = null;
                // Dependency change logs need a starting build life, so both conditions must hold.
                if (publisher.isIncludeDependencyChangeLogs() && since != null) {
                    ChangeSetBuildLifeView[] changeSetBuildLifeViews =
                        ChangeSetHelper.getChangeSetViewArrayWithDependencies(buildLife, since);

                    // The view objects are unwrapped so both branches yield a plain
                    // RepositoryChangeSet array.
                    changeSets = new RepositoryChangeSet[changeSetBuildLifeViews.length];
                    for (int v = 0; v < changeSetBuildLifeViews.length; v++) {
                        changeSets[v] = changeSetBuildLifeViews[v].getChangeSet();
                    }
                }
                else {
                    changeSets = ChangeSetHelper.getChangeSetArray();
                }

                log.debug("Found " + changeSets.length + " change sets");

                if (changeSets.length == 0) {
                    log.warn("No change sets found, either there were no changes or a GetChangeLogStep was not run.");
                }
    
                // Find all the bug ids in all the comments of all the change sets
    
                for (int i = 0; i < changeSets.length && !job.isAborted(); i++) {
                    RepositoryChangeSet changeSet = changeSets[i];
                    String comment = changeSet.getComment();
                    
                    if (!StringUtil.isEmpty(comment)) {
                        Matcher matcher = pattern.matcher(comment);
                        
                        // Unlike a single find, the loop collects every match in a comment, so one
                        // change set can feed several issues.
                        while (matcher.find())
                        {
                            String issueId = null;
        
                            // With a capture group, group 1 is the id; otherwise the whole match
                            // is used.
                            if (matcher.groupCount() > 0) {
                                issueId = matcher.group(1);
                            }
                            else {
                                issueId = matcher.group();
                            }
        
                            // Build a unique list of bug ids and their corresponding changeSets

                            if (!issueIdList.contains(issueId)) {
                                issueIdList.add(issueId);
                            }
                            List<RepositoryChangeSet> issueChangeSetList = issueIdToChangeSetListMap.get(issueId);
                            if (issueChangeSetList == null) {
                                issueChangeSetList = new ArrayList<RepositoryChangeSet>();
                                issueIdToChangeSetListMap.put(issueId, issueChangeSetList);
                            }
                            // Keeps a change set from being listed twice when its comment repeats
                            // the same id.
                            if (!issueChangeSetList.contains(changeSet)) {
                                issueChangeSetList.add(changeSet);
                            }
                        }
                    }

                    // This tests the overall list, not this comment. Once any earlier change set
                    // has matched, comments without an id are no longer logged.
                    if (issueIdList.isEmpty()) {
                        log.debug("Did not find " + pattern.pattern() + " IN " + comment);
                    }

                    // Logs the running total after each change set, not a per-comment count.
                    log.info(issueIdList.size() + " issues found in change comments");
                }
            }

            if (!job.isAborted()) {

                // Execute the get bug details command

                getIssueDetailsCommand = new RallyGetIssueDetailsCommand(ParameterResolver.getSecurePropertyValues());
                // One command carries every collected id, so Rally is queried in a single
                // execution rather than once per issue.
                getIssueDetailsCommand.setBaseUrl(baseUrl);
                getIssueDetailsCommand.setUsername(username);
                getIssueDetailsCommand.setPassword(password);
    
                ListIterator<String> itr = issueIdList.listIterator();
                while (itr.hasNext()) {
                    String issueId = itr.next();
    
                    getIssueDetailsCommand.addObjectId(issueId);
                }

                // A null result skips the issue records here and the report below.
                bugs = (Bug[])getExecutor().execute(getIssueDetailsCommand,
                        "Get Issue Details from Rally");

                // Setup and store the Anthill Issues based on the results of GetIssueDetailsCommand
    
                if (bugs != null) {
                    for (int b = 0; b < bugs.length; b++) {
                        // The id reported back for each bug is the key for both the issue lookup
                        // and the change-set map at 418.
                        String issueId = bugs[b].getId();
    
                        Issue issue =
                            IssueFactory.getInstance().restoreForIssueTrackerAndIssueId(issueTracker, issueId);
                        // A missing issue is created and stored under this tracker with its id.
                        // Existing ones are reused, and both get the fields set below.
                        if (issue == null) {
                            issue = new Issue();
                            issue.setIssueTracker(issueTracker);
                            issue.setIssueId(issueId);
                            issue.store();
                        }
    
                        issue.setName(bugs[b].getName());
                        issue.setType(bugs[b].getType());
                        issue.setStatus(bugs[b].getStatus());
                        issue.setDescription(bugs[b].getDescription());
                        issue.setLastDate(new Date());
                        
                        // The tracker's issue URL template has "${issueId}" replaced with the id
                        // before resolve is applied. For example, "x/${issueId}" with id DE7
                        // becomes "x/DE7"; if either value is empty, the template is passed
                        // through unchanged.
                        String issueUrl = issueTracker.getServerIssueUrl();
                        if (!StringUtils.isEmpty(issueId) && !StringUtils.isEmpty(issueUrl)) {
                            issueUrl = issueUrl.replace("${issueId}", issue.getIssueId());
                        }
                        issueUrl = resolve(issueUrl);
                        
                        issue.setIssueUrl(issueUrl);
                        
                        List<RepositoryChangeSet> issueChangeSetList = issueIdToChangeSetListMap.get(issueId);
                        // Attaches every change set whose comment named this id.
                        for (int c = 0; c < issueChangeSetList.size(); c++) {
                            RepositoryChangeSet issueChangeSet = issueChangeSetList.get(c);
    
                            issue.addChangeSet(issueChangeSet);
                        }
                    }
                }
                else {
                    log.warn("No issues to process!");
                }
            }

            // No report is written when the details command returned null or the job was aborted.
            if (!job.isAborted() && bugs != null) {

                VarService vs = VarService.getInstance();

                // Uses the publisher's safe name by default. A configured report name is resolved
                // and then made path-safe, so it can serve as a directory name.
                String reportName = publisher.getSafeName();
                if (publisher.getReportName() != null) {
                    reportName = PathHelper.makeSafe(ParameterResolver.resolve(publisher.getReportName()));
                }
                // The publish path is derived from the job trace, and VarService then resolves any
                // variables it contains into a real directory path.
                String publishPathStr = PublishPathHelper.getInstance().getPublishPath(job.getJobTrace(), reportName);
                String artifactsPathStr = vs.resolve(publishPathStr);

                File reportFile = new File(artifactsPathStr, "bugs.html");
                File reportFileParent = reportFile.getParentFile();
                
                // A failed mkdirs is only logged; the FileWriter below would then throw, and the
                // catch-all wraps that error.
                if (!reportFileParent.isDirectory()) {
                    if (!reportFileParent.mkdirs()) {
                        log.warn("Failed to create directory " + reportFileParent.getPath());
                    }
                }

                if (!reportFile.isFile()) {
                    if (!reportFile.createNewFile()) {
                        log.warn("Failed to create file " + reportFile.getPath() + " because it already exists");
                    }
                }

                // Opening the writer truncates any existing bugs.html; it is closed in the finally
                // block even if rendering fails.
                FileWriter writer = new FileWriter(reportFile);

                try {
                    // load velocity template
                    InputStream templateStream = RallyBugReportIntegration.class.getResourceAsStream("rallyBugReport.vm");

                    BufferedReader br = new BufferedReader(new InputStreamReader(templateStream));
                    StringBuilder template = new StringBuilder();
    
                    String newline = System.getProperty("line.separator");
                    try {
                        String line = br.readLine();
                        while(line != null){
                            // Each line is prefixed, not suffixed, with the platform separator, so
                            // the template text starts with a newline and has none at the end.
                            template.append(newline + line);
                            line = br.readLine();
                        }
                    }
                    finally {
                        IO.close(br);
                    }
    
                    // populate velocity context
                    VelocityEngine velocity = new VelocityEngine();
                    // An empty macro library means no macro file is loaded, and Velocity logging
                    // is routed through Log4J.
                    velocity.setProperty( "velocimacro.library", "");
                    velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
                    velocity.init();
                    Context context = new VelocityContext();
    
    
                    String rallyBaseUrl = baseUrl;
                    
                    if(!baseUrl.startsWith("http")){
                        rallyBaseUrl = "http://" + baseUrl;
                    }
                    
                    // These keys are the names the template reads: the fetched bugs, links back to
                    // Rally and to this server, the current build life, and the report time.
                    context.put("bugArray", bugs);
                    context.put("rallyBaseUrl", rallyBaseUrl);
                    context.put("anthillUrl", ServerSettingsFactory.getInstance().restore().getExternalUrl());
                    context.put("buildLife", BuildLifeLookup.getCurrent());
                    // The time is formatted as month/day/year, 12-hour clock with AM/PM, and the
                    // zone offset.
                    context.put("date", new SimpleDateFormat("MM/dd/yyyy hh:mm a Z").format(new Date()));
                    
                    // evaluate template
                    
                    log.trace("about to eval" + bugs.length + " bugs in report");
                    // The empty string is the log tag Velocity uses when reporting template
                    // errors.
                    velocity.evaluate(context, writer, "", template.toString());
                    writer.flush();
                }
                finally {    
                    writer.close();
                }
            }
        }
        catch (CommandException e) {
            // Both branches log before rethrowing, so the failure also appears in this class's
            // log; other Throwables are wrapped in a CommandException.
            log.error(e.getMessage(), e);
            throw e;
        }
        catch (Throwable t) {
            // catch all so we can include additional information in a message
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }
    }

    @Override
    protected synchronized void abort0() {
        // Failures are logged and not thrown, so aborting the step cannot itself fail.
        try {
            if (getIssueDetailsCommand != null) {
                getIssueDetailsCommand.abort();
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
        // The pattern is compiled only to test it; perform compiles it again for use.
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
            // Only null values fail; empty strings pass. The message names each missing setting in
            // order, for example ":Rally Base URL, Password".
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
