package com.torrotix.anthill3.domain.summary.buildworkflow;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Criteria used by the BuildWorkflowSummaryFactory to restore BuildWorkflowSummaries based on criteria. 
 */
public class BuildWorkflowSummaryCriteria implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Null and empty id arrays are treated alike by the has* checks and the *AsString methods.
     */
    private long[] projectIds;
    
    private long[] buildProfileIds;
    
    /**
     * Stays null until setCount is called, which tells an unset count apart from zero.
     */
    private Integer count;

    private Date since;
    
    public BuildWorkflowSummaryCriteria() {
    }
    

    /**
     * @return the projectIds
     */
    public long[] getProjectIds() {
        // Returns a copy. The setters, by contrast, keep the caller's array itself, so later
        // changes to that array are seen here.
        return ObjectUtils.clone(projectIds);
    }
    
    public String getProjectIdsAsString() {
        return getIdsAsString(projectIds);
    }

    public boolean hasProjectIds() {
        return projectIds != null && projectIds.length > 0;
    }
    
    /**
     * @param projectId the projectId to set
     */
    public void setProjectId(long projectId) {
        this.projectIds = new long[] { projectId };
    }

    /**
     * @param projectIds the projectIds to set
     */
    public void setProjectIds(long[] projectIds) {
        this.projectIds = projectIds;
    }

    /**
     * @return the buildProfileIds
     */
    public long[] getBuildProfileIds() {
        return ObjectUtils.clone(buildProfileIds);
    }
    
    public String getBuildProfileIdsAsString() {
        return getIdsAsString(buildProfileIds);
    }
    
    public boolean hasBuildProfileIds() {
        return buildProfileIds != null && buildProfileIds.length > 0;
    }

    /**
     * @param buildProfileId the buildProfileId to set
     */
    public void setBuildProfileId(long buildProfileId) {
        this.buildProfileIds = new long[] { buildProfileId };
    }
    
    /**
     * @param buildProfileIds the buildProfileIds to set
     */
    public void setBuildProfileIds(long[] buildProfileIds) {
        this.buildProfileIds = buildProfileIds;
    }

    /**
     * @return the count
     */
    public Integer getCount() {
        return count;
    }

    
    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }
    
    /**
     * @return the since
     */
    public Date getSince() {
        return ObjectUtils.clone(since);
    }

    
    /**
     * @param since the since to set
     */
    public void setSince(Date since) {
        this.since = since;
    }

    private String getIdsAsString(long[] ids) {
        // Returns the ids comma-separated without brackets. For example, {3, 17} gives "3, 17".
        // Null or empty input gives "".
        String s = "";
        
        if (ids != null && ids.length > 0) {
            s = Arrays.toString(ids);
            
            // remove the "[]" at the beginning/end
            s = s.substring(1, s.length() - 1);
        }
        
        return s;
    }
}
