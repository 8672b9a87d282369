/*
 * Holds a serializable record of a stamp applied during a job: the stamp value, date, stamp style
 * id, job trace id and workflow name. The constructor also looks up the stamp style's name through
 * StampStyleFactory and the project id through the job trace's build profile. A
 * PersistenceException during those lookups is logged and does not stop construction, so the
 * derived fields may stay null. The stamp date is cloned when stored and when returned.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.stamp.StampStyleFactory;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class StampSummary implements Serializable {
    
    /**
     * Static, so it is not part of the serialized state.
     */
    private static final Logger log = Logger.getLogger(StampSummary.class);
    
    public static final String DELIMITER = " | ";
    
    private String stampValue = null;
    private Date stampDate = null;
    private Long stampStyleId = null;
    private String stampStyleName = null;
    private Long jobTraceId = null;
    private String workflowName = null;
    private Long projectId = null;
    
    
    public StampSummary(String stampValue,
                             Date stampDate,
                             Long stampStyleId,
                             Long jobTraceId,
                             String workflowName) {
        
        this.stampValue = stampValue;
        setStampDate(stampDate);
        this.stampStyleId = stampStyleId;
        
        this.jobTraceId = jobTraceId;
        
        this.workflowName = workflowName;
        
        // Both lookups share one try block. If restoring the style throws, the project lookup is
        // skipped and both stampStyleName and projectId stay null.
        try {
            StampStyle style = StampStyleFactory.getInstance().restore(stampStyleId);
            // A restore returning null leaves stampStyleName null without raising an error.
            if (style != null) {
                stampStyleName = style.getName();
            }
            
            JobTrace jobTrace = BuildLifeJobTraceFactory.getInstance().restore(jobTraceId);
            if (jobTrace != null) {
                // The project id is reached through the job trace's build profile and its project
                // named handle.
                projectId = jobTrace.getBuildProfile().getProjectNamedHandle().getId();
            }
        } catch (PersistenceException e) {
            log.error("Unable to load stamp-style name and project id from system: " + e.getMessage(), e);
        }
    }
    
    
    public String getStampValue() {
        return stampValue;
    }
    
    
    public Date getStampDate() {
        return (Date)(stampDate == null ? null : stampDate.clone()) ;
    }
    
    
    private void setStampDate(Date stampDate) {
        this.stampDate = (Date)(stampDate == null ? null : stampDate.clone());
    }
    
    
    public String getStampStyleName() {
        return stampStyleName;
    }
    
    
    public Long getJobTraceId() {
        return jobTraceId;
    }
    
    
    public Long getProjectId() {
        return projectId;
    }
    
    
    public String getWorkflowName() {
        return workflowName;
    }
    
    
    /**
     * Prints the stamp style id rather than the looked-up name. The date uses Date's default
     * string form.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        buf.append(stampValue);
        buf.append(DELIMITER);
        buf.append(stampDate);
        buf.append(DELIMITER);
        buf.append(stampStyleId);
        buf.append(DELIMITER);
        buf.append(jobTraceId);
        buf.append(DELIMITER);
        buf.append(workflowName);
        
        return buf.toString();
    }
    
    
}
