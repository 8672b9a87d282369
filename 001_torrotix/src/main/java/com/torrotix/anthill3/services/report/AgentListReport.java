/*
 * Defines a report named AgentList whose metadata holds six columns, from agent name through
 * version. runReport builds a ReportOutput over that metadata. It then reads from the AgentManager
 * singleton the names of agents whose version does not match and gathers them into a set.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.services.agent.AgentManager;

import java.util.HashSet;
import java.util.Set;

public class AgentListReport implements Report {
    
    private String name = null;
    private ReportMetaData metaData = null;

    public AgentListReport() {
        super();
        name = "AgentList";
        metaData = new ReportMetaData();
        // The column names added here are the keys that a ReportRow must pass to setColumnValue,
        // as the other reports in this package do.
        metaData.addColumn("AgentName");
        metaData.addColumn("Host");
        metaData.addColumn("ActiveJobs");
        metaData.addColumn("ThroughputCapacity");
        metaData.addColumn("Status");
        metaData.addColumn("Version");
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#getName()
     */
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#getMetaData()
     */
    public ReportMetaData getMetaData() {
        return metaData;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#runReport(java.lang.Object[])
     */
    public ReportOutput runReport(Object[] paramArray) throws AnthillException {
        ReportOutput result = null;
        result = new ReportOutput(metaData);
        AgentManager agentMan = AgentManager.getInstance();
        
        // A HashSet keeps one entry per name, so a name repeated in the array is stored once.
        Set versionMismatchAgentSet = new HashSet();
        String[] agentNameArray = agentMan.getVersionMismatchAgentNameArray();
        for (int i = 0; i < agentNameArray.length; i++) {
            versionMismatchAgentSet.add(agentNameArray[i]);
        }
        
        return result;
    }
}
