/*
 * Lists every workflow case restored with status RUNNING, one row per case. Each row gives the
 * workflow name, the project reached through the case's build life and its profile, the start
 * date, and the time elapsed since then. Cases without a start date show NA in both time columns.
 * A PersistenceException from restoring the cases is rethrown as AnthillException.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.SynchronizedDateFormat;

import java.util.Date;

public class RunningWorkflowsListReport
implements Report
{
    /**
     * Shared by every instance, with the same pattern as the other list reports.
     */
    private static final SynchronizedDateFormat sdf = SynchronizedDateFormat.getInstance("MMM dd, yyyy hh:mma");
    
    private String name = null;
    private ReportMetaData metaData = null;
    
    public RunningWorkflowsListReport() {
        // This registry key differs from the class name, so lookups must use this string.
        name = "RunningWorkflowsReport";
        
        metaData = new ReportMetaData();
        metaData.addColumn("WorkflowName");
        metaData.addColumn("Project");
        metaData.addColumn("StartDate");
        metaData.addColumn("Duration");
        
    }
    
    public String getName() {
        return name;
    }

    public ReportMetaData getMetaData() {
        return metaData;
    }
    
    /**
     * The parameter array is never read.
     */
    public ReportOutput runReport(Object[] emptyArray)
    throws AnthillException {
        ReportOutput result = null;
        
        result = new ReportOutput(metaData);
        ReportRow row = null;
        Duration duration = null;
        
        try {
            WorkflowCaseFactory caseFactory = WorkflowCaseFactory.getInstance();
            // Filtering by status is done by the factory, and the loop adds no further filtering.
            WorkflowCase[] workflowCaseArray = caseFactory
                .restoreAllForStatus(WorkflowStatusEnum.RUNNING);
            
            
            for (int i = 0; i < workflowCaseArray.length; i++) {
                row = new ReportRow(result);
                
                WorkflowCase workflowCase = workflowCaseArray[i];
                
                BuildLife buildLife = workflowCase.getBuildLife();
                // The project is reached through build life, then profile, then project, so each
                // case needs a build life with a profile for this chain to resolve.
                Project project = buildLife.getProfile().getProject();
                Date startDate = workflowCase.getStartDate();
                
                String workflowName = workflowCase.getWorkflow().getName();
                row.setColumnValue("WorkflowName", workflowName);
                
                row.setColumnValue("Project", project.getName());
                
                if (startDate != null) {
                    row.setColumnValue("StartDate", sdf.format(startDate));
                    
                    // The duration runs from the start date to now, so it grows on each run while
                    // the workflow stays in the running state.
                    duration = new Duration(startDate, new Date());
                    String durationString = duration.toString();
                    row.setColumnValue("Duration", durationString);
                }
                else {
                    row.setColumnValue("StartDate", "NA");
                    row.setColumnValue("Duration", "NA");
                }
                
                row.setColumnValue("WorkflowName", workflowName);
                
                result.addRow(row);
            }
            
            return result;
        }
        catch (PersistenceException e) {
            throw new AnthillException(e);
        }
    }
}
