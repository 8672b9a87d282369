/*
 * Declares a report named JobsForAgents with five columns: Agent, Project, Step, StartDate and
 * Duration. Its runReport builds a ReportOutput from that layout and returns it without adding any
 * rows, so callers receive the headers and an empty row array.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.services.agent.AgentManager;

public class JobsByAgentReport
implements Report {
    private String name = null;
    private ReportMetaData metaData = null;
    
    public JobsByAgentReport() {
        name = "JobsForAgents";
        
        metaData = new ReportMetaData();
        metaData.addColumn("Agent");
        metaData.addColumn("Project");
        metaData.addColumn("Step");
        metaData.addColumn("StartDate");
        metaData.addColumn("Duration");
    }
    
    public String getName() {
        return name;
    }

    public ReportMetaData getMetaData() {
        return metaData;
    }
    
    public ReportOutput runReport(Object[] paramArray)
    throws AnthillException {
        ReportOutput result = null;
        
        result = new ReportOutput(metaData);
        
        AgentManager agentManager = AgentManager.getInstance();
        
        return result;
    }
}
