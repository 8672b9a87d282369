/*
 * Holds one day's test totals for one named report, with counts filled in only by code in this
 * package through the package-private setters.
 */
package com.torrotix.anthill3.reporting.test;

import java.io.Serializable;

public class DailyTestReportSummary implements Serializable {
	
	final String reportName;
	final String summaryDay;
	
	private int numberOfTests;
	private int numberOfSuccesses;
	private int numberOfFailures;
	
	public DailyTestReportSummary(String reportName, String summaryDay) {
		super();
		this.reportName = reportName;
		this.summaryDay = summaryDay;
	}
	
	public String getReportName() {
		return reportName;
	}
	
	public String getSummaryDay() {
		return summaryDay;
	}
	
	public int getNumberOfTests() {
		return numberOfTests;
	}
	
	void setNumberOfTests(int numberOfTests) {
		this.numberOfTests = numberOfTests;
	}
	
	public int getNumberOfSuccesses() {
		return numberOfSuccesses;
	}
	
	void setNumberOfSuccesses(int numberOfSuccesses) {
		this.numberOfSuccesses = numberOfSuccesses;
	}
	
	public int getNumberOfFailures() {
		return numberOfFailures;
	}
	
	void setNumberOfFailures(int numberOfFailures) {
		this.numberOfFailures = numberOfFailures;
	}
	
	public double getSuccessPercentage() {
	    // Gives a fraction, not a percent: 7 successes of 8 tests gives 0.875. With zero tests it
	    // returns 0.0 instead of dividing by zero. Failures are not used, so the result depends
	    // only on successes and the test total.
	    return (numberOfTests > 0) ? numberOfSuccesses / (double) numberOfTests : 0.0;
	}
}
