/*
 * Scans the current workflow case's change logs for issue ids, fetches the details of every
 * distinct id from the tracker in one command, records each issue and its change sets in the
 * database, and publishes an HTML defect report built from a Velocity template. During the scan
 * each id is mapped to the build life's stored change sets that are equivalent to the commented
 * change set, and those lists are attached to the Issue objects later. Issues are kept under an
 * issue tracker record named TRACKER, which is created on first use. Database failures are only
 * logged so the report is still written; other failures end as a CommandException.
 */
package com.torrotix.anthill3.step.integration.tracker;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueFactory;
import com.torrotix.anthill3.domain.integration.issues.IssueTracker;
import com.torrotix.anthill3.domain.integration.issues.IssueTrackerFactory;
import com.torrotix.anthill3.domain.integration.tracker.TrackerIssueReportIntegration;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServer;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServerFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeLogHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.tracker.TrackerIssue;
import com.torrotix.bugdriver3.tracker.TrackerIssueDetailsCommand;
import com.torrotix.bugdriver3.tracker.TrackerIssuesWrapper;
import com.torrotix.command.CommandException;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;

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

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * A step to identify tracker issues associated with a change set and publish a
 * defect report.
 *
 */
public class TrackerIssueReportPublisherStep extends IntegrationStep {
    
    private static final Logger log = Logger.getLogger(
        TrackerIssueReportPublisherStep.class.getName());

    private TrackerIssueReportIntegration integration = null;
    /**
     * Built only after the scan; abort0 aborts it if it exists.
     */
    private TrackerIssueDetailsCommand getIssueDetailsCommand = null;

    public TrackerIssueReportPublisherStep(TrackerIssueReportIntegration integration) {
        this.integration = integration;
    }

    /**
     * Main execution block for the step
     */
    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();
            // Distinct issue ids in first-seen order; it decides which ids are requested from the
            // tracker and also serves as the duplicate check.
            ArrayList<String> issueIdList = new ArrayList<String>();
            // Maps each issue id to the stored change sets whose comments named it.
            HashMap<String, List<RepositoryChangeSet>> issueIdToChangeSetListMap = 
                new HashMap<String, List<RepositoryChangeSet>>();
            
            Pattern pattern = Pattern.compile(integration.getIssueIdPattern());

            TrackerServer tracker = TrackerServerFactory.getInstance().restore();
            String username = ParameterResolver.resolve(tracker.getUsername());
            String password = tracker.getPassword();
            if (tracker.getPasswordScript() != null 
                && (password == null || password.length() == 0)) {
                    password = ParameterResolver.resolve(tracker.getPasswordScript());
            }
            String serverName = tracker.getServerUrl();
            String projectName = ParameterResolver.resolve(integration.getProjectName());
            IssueTracker issueTracker = null;
   
            // Do the work!
            if (!job.isAborted()) {
                // Create issue tracker domain object
                issueTracker = IssueTrackerFactory.getInstance().restoreForName("TRACKER");
                // The TRACKER record is stored on the first run and reused afterwards, so every
                // issue published by this step hangs off the same tracker record.
                if (issueTracker == null) {
                    issueTracker = new IssueTracker();
                    issueTracker.setName("TRACKER");
                    issueTracker.store();
                }

                ChangeLog[] changelogs = ChangeLogHelper.getChangeLogArray(
                    WorkflowLookup.getCurrentCase());
                log.debug("Found " + changelogs.length + " changelogs");
                if (changelogs.length == 0) {
                    log.warn("No changelogs found, either there were no changes " 
                            + "or a GetChangeLogStep was not run.");
                }

                // The change sets stored on the build life; each change set of the change logs is
                // matched to its stored one to attach it to the issues. Without a build life there
                // is none.
                BuildLife buildLife = BuildLifeLookup.getCurrent();
                // Without a build life the array is empty, so ids are still collected but no
                // change sets get attached to them.
                RepositoryChangeSet[] repoChangeSets = buildLife == null
                    ? new RepositoryChangeSet[0] : ChangeSetHelper.getChangeSetArray(buildLife);

                for (int i = 0; i < changelogs.length && !job.isAborted(); i++) {
                    ChangeSet[] changesets = changelogs[i].getChangeSetArray();
                    log.debug("In Changelog " + i + " Found " + changesets.length + " changesets");

                    for (int j = 0; j < changesets.length && !job.isAborted(); j++) {
                        List<String> commentLines = changesets[j].getCommentLineStringList();
                        log.debug("CommentLines Length" + commentLines.size());

                        ListIterator<String> itr = commentLines.listIterator();
                        StringBuilder comment = new StringBuilder();
                        while (itr.hasNext() && !job.isAborted()) {
                            String commentLine = itr.next();
                            if (itr.previousIndex() > 0) {
                                comment.append("\r\n");
                            }
                            comment.append(commentLine);
                        }

                        Matcher matcher = pattern.matcher(comment);
                        if (matcher.find()) {
                            // We found a defect ID! Determine it's real value.
                            String defectId = null;
                            if (matcher.groupCount() > 0) {
                                defectId = matcher.group(1);
                            }
                            else {
                                defectId = matcher.group();
                            }

                            // The first change set naming an id creates its list; later ones reuse
                            // it, so an id named in three change sets is requested from the
                            // tracker only once.
                            if (!issueIdList.contains(defectId)) {
                                // Make sure there is a change set list for the issue
                                List<RepositoryChangeSet> issueChangeSetList =
                                    issueIdToChangeSetListMap.get(defectId);
                                if (issueChangeSetList == null) {
                                    issueChangeSetList = new ArrayList<RepositoryChangeSet>();
                                    issueIdToChangeSetListMap.put(defectId, issueChangeSetList);
                                }
                                
                                // Mark the issue as retrieved
                                issueIdList.add(defectId);
                            }

                            // Every change set naming the id goes on the issue's list
                            for (RepositoryChangeSet repoChangeSet : repoChangeSets) {
                                // isEquivalent decides which stored change set stands for this
                                // change log entry; each equivalent one is appended, so one stored
                                // change set can appear on several issues' lists.
                                if (repoChangeSet.isEquivalent(changesets[j])) {
                                    issueIdToChangeSetListMap.get(defectId).add(repoChangeSet);
                                }
                            }
                        }
                        else {
                            log.debug("Did not find " + pattern.pattern() + " IN " + comment);
                        }
                    }
                }
            }

            // Collect Issue Details
            getIssueDetailsCommand = new TrackerIssueDetailsCommand(
                ParameterResolver.getSecurePropertyValues());
            // The details command is built even when the job was aborted or no id was found, but
            // it is only run when the id list is non-empty.
            getIssueDetailsCommand.setUsername(username);
            getIssueDetailsCommand.setPassword(password);
            getIssueDetailsCommand.setServerName(serverName);
            getIssueDetailsCommand.setProjectName(projectName);

            // With no ids the whole report branch is skipped: no tracker call, no database update
            // and no defects.html file.
            if (issueIdList.isEmpty()) {
                log.info("No defect report will be created because no defects were found in the changelog");
            }
            else {
                ListIterator<String> itr = issueIdList.listIterator();
                while (itr.hasNext()) {
                    String issueId = itr.next();
                    // Every distinct id goes into the one command, so the tracker is queried once
                    // for all of them.
                    getIssueDetailsCommand.addIssueId(issueId);
                }

                TrackerIssuesWrapper trackerIssuesWrapper = (TrackerIssuesWrapper) getExecutor()
                    .execute(getIssueDetailsCommand, "Get Issue Details from Tracker", getAgent());

                // The returned issues drive both the database update and the report; an id the
                // tracker does not return is neither stored nor listed.
                List<TrackerIssue> issues = trackerIssuesWrapper.getTrackerIssues();

                // The template comes from a resource named trackerIssueReport.vm in the package of
                // TrackerIssueReportIntegration.
                InputStream templateStream = TrackerIssueReportIntegration.class
                    .getResourceAsStream("trackerIssueReport.vm");
                String newline = System.getProperty("line.separator");
                StringBuilder template = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(templateStream));
                try {
                    String line = br.readLine();
                    while (line != null) {
                        // Each line is prefixed with the platform line separator, so the template
                        // text starts with an empty line: lines "a" and "b" give separator, "a",
                        // separator, "b".
                        template.append(newline + line);
                        line = br.readLine();
                    }
                }
                finally {
                    try {
                        br.close();
                    }
                    catch (IOException ioe) {
                        log.warn("Unable to close input stream: " + ioe.getMessage(), ioe);
                    }
                }
                
                try {
                    if (issues.size() > 0) {
                        for (int i = 0; i < issues.size(); i++) {
                            TrackerIssue trackerIssue = issues.get(i);
                            String issueId = trackerIssue.getId();
                            // Issues are looked up by tracker and id, so repeated runs update the
                            // existing record instead of adding another.
                            Issue issue = IssueFactory.getInstance()
                                .restoreForIssueTrackerAndIssueId(issueTracker, issueId);
                            
                            // Check if the issue exists for the issue tracker
                            if (issue == null) {
                                // Create new issue domain object and link it to the issue tracker
                                issue = new Issue();
                                issue.setIssueTracker(issueTracker);
                                issue.setIssueId(issueId);
                                // The new issue is stored once with its tracker and id before the
                                // detail fields below are set.
                                issue.store();
                            }
                            
                            // Save information
                            issue.setName(trackerIssue.getName());
                            issue.setType(trackerIssue.getType());
                            issue.setStatus(trackerIssue.getStatus());
                            issue.setDescription(trackerIssue.getDescription());
                            // The last date is the time of this run, not a value taken from the
                            // tracker.
                            issue.setLastDate(new Date());

                            // Generate the url
                            String issueUrl = issueTracker.getServerIssueUrl();
                            // The ${issueId} placeholder in the tracker's issue URL is replaced by
                            // the issue's id, so show?id=${issueId} with id 42 becomes show?id=42;
                            // with an empty id or URL the value skips replacement and goes
                            // straight to resolve.
                            if (!StringUtils.isEmpty(issueId) && !StringUtils.isEmpty(issueUrl)) {
                                issueUrl = issueUrl.replace("${issueId}", issue.getIssueId());
                            }
                            issueUrl = resolve(issueUrl);
                            
                            // Store the url
                            issue.setIssueUrl(issueUrl);

                            // Add the change sets associated with the issue
                            List<RepositoryChangeSet> issueChangeSetList = issueIdToChangeSetListMap.get(issueId);
                            // Change sets are attached from the list built during the scan, looked
                            // up by the id the tracker returned.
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
                catch (Exception e) {
                    // A failure while saving stops the remaining issues but is only logged, so the
                    // report is still rendered from the fetched issues.
                    log.error("Error occurred during Tracker integration. " +
                        "Results not saved in the database: " + e.getMessage());
                }
                
                // Velocity engine setup
                VelocityEngine velocity = new VelocityEngine();
                // Clearing the macro library setting and routing engine logging through log4j
                // happen before init(), which reads these properties.
                velocity.setProperty("velocimacro.library", "");
                velocity.setProperty("runtime.log.logsystem.class",
                        "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
                velocity.init();

                // Velocity context setup
                Context context = new VelocityContext();
                context.put("issueArray", issues);
                // The template receives the fetched issues, the server's external URL, the current
                // build life and the time the report was generated.
                context.put("anthillUrl", ServerSettingsFactory.getInstance()
                        .restore().getExternalUrl());
                context.put("buildLife", BuildLifeLookup.getCurrent());
                // The time is shown as month/day/year on a 12-hour clock with an AM/PM marker and
                // a numeric zone offset.
                context.put("date", new SimpleDateFormat("MM/dd/yyyy hh:mm a Z")
                        .format(new Date()));
   
                log.debug(issues.size() + " defects available for report");

                VarService vs = VarService.getInstance();
                String reportName = integration.getSafeName();

                // A configured report name replaces the default from getSafeName; it is resolved
                // first and then made path-safe with PathHelper.makeSafe.
                if (integration.getReportName() != null) {
                    reportName = PathHelper.makeSafe(ParameterResolver.resolve(integration.getReportName()));
                }

                String publishPathStr = PublishPathHelper.getInstance().getPublishPath(
                    job.getJobTrace(), reportName);
                // The publish path for this job trace and report name goes through VarService
                // before it is used as the output directory.
                String artifactsPathStr = vs.resolve(publishPathStr);

                File reportFile = new File(artifactsPathStr, "defects.html");
                // The directory is created when missing; if that fails, the IOException ends the
                // step as a CommandException.
                if (!reportFile.getParentFile().exists() && !reportFile.getParentFile().mkdirs()) {
                    throw new IOException("Unable to create parent directories for file '" 
                            + reportFile.getPath() + "'.");
                }
                
                // FileWriter replaces any defects.html already present in that directory.
                FileWriter writer = new FileWriter(reportFile);
                try {
                    // The whole template text is evaluated against the context and written
                    // straight into the report file.
                    velocity.evaluate(context, writer, "", template.toString());
                }
                finally {
                    try {
                        // A failure to close the writer is only logged, so it does not fail the
                        // step after the report has been rendered.
                        writer.close();
                    }
                    catch (IOException ioe) {
                        log.warn("Unable to close output stream: " + ioe.getMessage(), ioe);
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
            // Nothing is aborted while the scan has not yet reached the details command.
            if (getIssueDetailsCommand != null) {
                getIssueDetailsCommand.abort();
            }
        }
        catch (CommandException e) {
            log.error("Failure during abort: " + e.getMessage(), e);
        }
    }
}
