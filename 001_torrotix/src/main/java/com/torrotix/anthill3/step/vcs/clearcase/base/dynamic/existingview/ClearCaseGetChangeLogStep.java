/*
 * Collects the change log for a date window and records who made the changes. perform0 takes the
 * start date from its caller and uses the workspace date as the end date. It builds a command that
 * writes change-log.xml into this job's agent change-log directory, then runs it on the agent. The
 * returned summary is stored in the session, keyed by the source config, and its user-to-date map
 * is passed to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.base.dynamic.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseGetChangelogCommand;

import java.util.Date;

public class ClearCaseGetChangeLogStep extends GetChangeLogStep {
	private static final long serialVersionUID = 7849675620843928135L;
	
	public ClearCaseGetChangeLogStep(CCGetChangelogStepConfig stepConfig) {
		// The step config is handed to GetChangeLogStep; this class keeps no copy of its own.
		super(stepConfig);
	}
	
	/**
	 * Gets the clear case source config.
	 * 
	 * @param jobTrace the job trace
	 * 
	 * @return the clear case source config
	 */
	public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
		// The cast assumes the build profile's source config is a ClearCaseSourceConfig; any other
		// type throws ClassCastException.
		return (ClearCaseSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
	}
	
	/**
	 * @see com.torrotix.anthill3.step.vcs.GetChangeLogStep#perform0(java.util.Date)
	 */
    public void perform0(Date startDate) throws CommandException {
        Session session = getExecutor().getSession();

        ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
        JobTrace jobTrace = getExecutor().getJobTrace();

        // The window closes at the workspace date rather than at the current time, so the log
        // covers changes from startDate up to that date.
        Date endDate = WorkspaceDate.getDate();
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        
        Path path = PathBuilder.buildPath(changelogPathStr);
        // The output file is change-log.xml inside the per-job change-log directory found above.
        Path modulePath = new CompoundPath(path, "change-log.xml", false);

        ClearCaseGetChangelogCommand command = commandBuilder.buildClearCaseGetChangelogCommand(
        		getClearCaseSourceConfig(jobTrace), startDate, endDate, modulePath, getJob().getJobTrace());
        
        String cmdName = "get-changelog";
        // The cast assumes the executor returns a ChangeLogSummary for this command; another
        // result type throws ClassCastException, and a null result fails on the lines below.
        ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
        // The summary is stored under the source config object itself, so a lookup in this session
        // must use that same config as the key.
        session.addKeyValue(getClearCaseSourceConfig(jobTrace), summary);
        recordRepositoryUsers(summary.getUser2DateMap());
    }
}
