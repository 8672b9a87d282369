/*
 * Runs reports in the same process from a map filled in the constructor. Each request looks up the
 * Report by the value of its getName and delegates to it. An unknown name fails with
 * AnthillException.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;

import java.util.HashMap;
import java.util.Map;

public class ReportServiceImplDefault
extends ReportService {
    public Map name2report = new HashMap();
    
    /**
     * Reports are keyed by their getName strings, not their class names. For example,
     * RunningWorkflowsListReport answers to RunningWorkflowsReport.
     */
    public ReportServiceImplDefault() {
        addReport(new AgentListReport());
        addReport(new BuildListReport());
        addReport(new BuildTraceListForProjectReport());
        addReport(new JobTraceListReport());
        addReport(new ProjectStatusReport());
        addReport(new QueuedJobsListReport());
        addReport(new RunningJobsListReport());
        addReport(new JobsByAgentReport());
        addReport(new RunningWorkflowsListReport());
    }
    
    /**
     * Registering a report whose name is already present replaces the earlier entry.
     */
    public void addReport(Report report) {
        name2report.put(report.getName(), report);
    }
    
    public ReportOutput runReport(String name)
    throws AnthillException {
        // An empty array is passed rather than null, so reports that check paramArray.length, such
        // as the job trace list, return no rows instead of failing.
        return runReport(name, new Object[0]);
    }
    
    public ReportOutput runReport(String name, Object[] paramArray)
    throws AnthillException {
        ReportOutput result = null;
        
        Report report = ( Report )name2report.get(name);
        
        if (report == null) {
            throw new AnthillException("Did not find report named: " + name);
        }
        
        // Parameters are handed to the report exactly as received; each report decides how to read
        // them.
        result = report.runReport(paramArray);
        
        return result;
    }

    public ReportMetaData getReportMetaData(String name)
    throws AnthillException {
        ReportMetaData result = null;
        
        Report report = ( Report )name2report.get(name);
        
        if (report == null) {
            throw new AnthillException("Did not find report named: " + name);
        }
        
        result = report.getMetaData();
        
        return result;
    }
}
