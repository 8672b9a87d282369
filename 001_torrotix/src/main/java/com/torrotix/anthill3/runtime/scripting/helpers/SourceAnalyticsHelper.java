/*
 * Gives scripts short static entry points for reading source analytics reports and their findings.
 * Every static method creates a new helper and delegates to the matching instance method. The
 * overloads without a build life pass BuildLifeLookup.getCurrent() on to the overload that takes
 * one. Report lookups go through SourceAnalyticsReportFactory, and its checked
 * PersistenceException is rethrown as a PersistenceRuntimeException, so callers only see an
 * unchecked exception.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsFinding;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReportFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

import java.util.ArrayList;
import java.util.Collections;

/**
 * These tries to make it simple and clean to get at SourceAnalyticsReports
 * when in script.
 * 
 * Static methods default to current build life as defined by BuildLifeLookup
 * 
 */
public class SourceAnalyticsHelper {

    // static methods
    public static SourceAnalyticsReport[] reports() {
        // Each static call builds a fresh helper; the helper has no fields, so nothing is shared
        // between calls.
        return new SourceAnalyticsHelper().getReports();
    }

    public static SourceAnalyticsReport[] reports(BuildLife buildLife) {
        return new SourceAnalyticsHelper().getReports(buildLife);
    }

    public static SourceAnalyticsReport report(String reportName) {
        return new SourceAnalyticsHelper().getReport(reportName);
    }

    public static SourceAnalyticsReport report(BuildLife buildLife,
                                               String reportName) {
        return new SourceAnalyticsHelper().getReport(buildLife, reportName);
    }

    public static SourceAnalyticsFinding[] findingsBySeverity(String severity) {
        return new SourceAnalyticsHelper().getFindingsBySeverity(severity);
    }

    public static SourceAnalyticsFinding[]
        findingsBySeverity(BuildLife buildLife, String severity) {
        return new SourceAnalyticsHelper().getFindingsBySeverity(buildLife, severity);
    }

    public static SourceAnalyticsFinding[]
        findingsBySeverity(SourceAnalyticsReport report, String severity) {
        return new SourceAnalyticsHelper().getFindingsBySeverity(report, severity);
    }


    // object methods 
    public SourceAnalyticsReport[] getReports() {
        // The build life is resolved at call time, so each call follows whatever BuildLifeLookup
        // currently returns.
        SourceAnalyticsReport[] reports = getReports(BuildLifeLookup.getCurrent());

        return reports;
    }

    public SourceAnalyticsReport[] getReports(BuildLife buildLife) {
        // Stays null, not an empty array, when no build life is given, for example when
        // getCurrent() returned null.
        SourceAnalyticsReport[] reports = null;

        if (buildLife != null) {
            try {
                reports = 
                    SourceAnalyticsReportFactory.getInstance().getReportsForBuildLife(buildLife);                
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return reports;
    }

    public SourceAnalyticsReport getReport(String reportName) {
        return getReport(BuildLifeLookup.getCurrent(), reportName);
    }

    public SourceAnalyticsReport getReport(BuildLife buildLife, String reportName) {
        // Returns the first report whose name equals reportName ignoring case, or null when none
        // matches or the build life is null. reportName must not be null, because equalsIgnoreCase
        // is called on it.
        SourceAnalyticsReport match = null;

        if (buildLife != null) {
            try {
                SourceAnalyticsReportFactory sarFactory = 
                    SourceAnalyticsReportFactory.getInstance();

                SourceAnalyticsReport[] reports = sarFactory.getReportsForBuildLife(buildLife);
                for (SourceAnalyticsReport report : reports) {
                    if (reportName.equalsIgnoreCase(report.getName())) {
                        match = report;
                        break;
                    }
                }
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return match;
    }

    public SourceAnalyticsFinding[] getFindingsBySeverity(String severity) {
        SourceAnalyticsFinding[] findings =
            getFindingsBySeverity(BuildLifeLookup.getCurrent(), severity);

        return findings;
    }

    public SourceAnalyticsFinding[] getFindingsBySeverity(BuildLife buildLife, String severity) {
        // Null when getReports yields null, that is, when there is no build life. Otherwise it is
        // a possibly empty array of every report's matching findings, concatenated in the order
        // the factory returned the reports.
        SourceAnalyticsFinding[] findings = null;

        SourceAnalyticsReport[] reports = getReports(buildLife);
        
        if (reports != null) {
            ArrayList<SourceAnalyticsFinding> findingList = new ArrayList();
            for (SourceAnalyticsReport report : reports) {
                Collections.addAll(findingList,
                                   getFindingsBySeverity(report, severity));
            }

            findings = new SourceAnalyticsFinding[findingList.size()];
            findingList.toArray(findings);
        }

        return findings;
    }

    public SourceAnalyticsFinding[]
        getFindingsBySeverity(SourceAnalyticsReport report, String severity) {
        // Null only for a null report; otherwise a possibly empty array of the report's matching
        // findings in their original order.
        SourceAnalyticsFinding[] findings = null;

        if (report != null) {

            ArrayList<SourceAnalyticsFinding> findingList = new ArrayList();
            for (SourceAnalyticsFinding finding : report.getFindings()) {
                // Called on severity, so severity must not be null. Findings with a null severity
                // never match, and case is ignored, so "HIGH" matches "high".
                if (severity.equalsIgnoreCase(finding.getSeverity())) {
                    findingList.add(finding);
                }
            }

            findings = new SourceAnalyticsFinding[findingList.size()];
            findingList.toArray(findings);
        }

        return findings;
    }
}
