/*
 * Returns per-day test summaries between a starting and an ending day, for all projects, for one
 * project or for one workflow. Each method passes a GenericNonPersistentDelegate naming this
 * class, a method name, the argument types and the arguments to the current unit of work, then
 * casts the result to a list of DailyTestReportSummary. Project and workflow arguments travel as
 * Handles, and the class holds no state.
 */
package com.torrotix.anthill3.reporting.test;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Calendar;
import java.util.List;

/**
 * This is the Anthill API for generating daily test reports.
 */
public class TestReporting {

	/**
	 * Constructor
	 */
	public TestReporting() {
		super();
	}
	
	public List<DailyTestReportSummary> getDailyProjectsTestReportSummary(Calendar startingDay,
			                                                              Calendar endingDay)
	throws PersistenceException { 
		UnitOfWork uow = UnitOfWork.getCurrent();

		@SuppressWarnings("unchecked")
		List<DailyTestReportSummary> result = (List<DailyTestReportSummary>) uow
				.executeDelegate(new GenericNonPersistentDelegate(
						TestReporting.class,
						"getDailyProjectsTestReportSummary", new Class[] {
								Calendar.class, Calendar.class }, startingDay,
								endingDay));
		
		return result;
	}
	
	/**
	 * This overload reuses the name of the all-projects method, so the delegate's method name is
	 * the same string in both; only the Class array, Handle, Calendar, Calendar here against
	 * Calendar, Calendar there, tells the two calls apart.
	 */
	public List<DailyTestReportSummary> getDailyProjectsTestReportSummary(Project project,
			                                                              Calendar startingDay,
			                                                              Calendar endingDay)
	throws PersistenceException { 
		UnitOfWork uow = UnitOfWork.getCurrent();

		@SuppressWarnings("unchecked")
		List<DailyTestReportSummary> result = (List<DailyTestReportSummary>) uow
				.executeDelegate(new GenericNonPersistentDelegate(
						TestReporting.class,
						"getDailyProjectsTestReportSummary", new Class[] {
								Handle.class, Calendar.class, Calendar.class }, Handle.valueOf(project),
								startingDay, endingDay));
		
		return result;
	}
	
	/**
	 * The workflow is converted with Handle.valueOf inline, inside the argument list, rather than
	 * in a separate local as the reporting methods for source changes do.
	 */
	public List<DailyTestReportSummary> getDailyWorkflowTestReportSummary(Workflow workflow,
			                                                              Calendar startingDay,
			                                                              Calendar endingDay)
	throws PersistenceException { 
		UnitOfWork uow = UnitOfWork.getCurrent();

		@SuppressWarnings("unchecked")
		List<DailyTestReportSummary> result = (List<DailyTestReportSummary>) uow
				.executeDelegate(new GenericNonPersistentDelegate(
						TestReporting.class,
						"getDailyWorkflowTestReportSummary", new Class[] {
								Handle.class, Calendar.class, Calendar.class }, Handle.valueOf(workflow),
						startingDay, endingDay));
		
		return result;
	}
}
