/*
 * Gathers the users who changed the repository since the step's start date. perform builds a
 * get-users command from the build profile's source config and getStartDate, then runs it on the
 * agent under "get-users". It passes the user-to-date map of the returned ChangeLogSummary to
 * recordRepositoryUsers. Unlike the change-log step, it gives no end date, writes no file and
 * stores nothing in the session.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.base.dynamic.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseGetUsersCommand;

import java.util.Date;

public class ClearCaseGetUsersStep extends GetUsersStep {
	private static final long serialVersionUID = 7849675620843928135L;	

	/**
	 * Constructor for ClearCaseGetUsersStep.
	 * @param stepConfig CCGetUsersStepConfig
	 */
	public ClearCaseGetUsersStep(CCGetUsersStepConfig stepConfig) {
	}

	/**
	 * Method getClearCaseSourceConfig.
	 * @param jobTrace JobTrace
	 * @return ClearCaseSourceConfig
	 */
	public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
		// The cast assumes the build profile's source config is a ClearCaseSourceConfig; any other
		// type throws ClassCastException.
		return (ClearCaseSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
	}
	
	/**
	 * @see com.torrotix.anthill3.step.vcs.GetUsersStep#perform()
	 */
    @SuppressWarnings("unchecked")
	@Override
	public void perform() throws CommandException {
    	getExecutor().getSession();
    	
    	ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
    	JobTrace jobTrace = getExecutor().getJobTrace();
        
        // Only a start date goes into the command; no end date or output path is supplied.
        Date startDate = getStartDate();
        ClearCaseGetUsersCommand command = commandBuilder.buildClearCaseGetUsersCommand(
        		getClearCaseSourceConfig(jobTrace), startDate, getJob().getJobTrace());
        
        String cmdName = "get-users";
        // The cast assumes a ChangeLogSummary comes back; a null result would throw
        // NullPointerException on the next line.
        ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
		recordRepositoryUsers(summary.getUser2DateMap());
	}
}
