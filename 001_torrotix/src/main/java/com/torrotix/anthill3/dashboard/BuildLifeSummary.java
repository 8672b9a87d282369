/*
 * Holds a serializable snapshot of a build life for dashboard display: its project, workflow,
 * date, latest status and latest stamp. It also loads the build life's parent handles, and
 * separately its active parent handles, from BuildLifeFactory on first request and caches each
 * list. Each handle getter calls its init method first, so callers need no set-up call. Dates are
 * cloned both when stored and when returned, so callers cannot change the stored value.
 * Persistence failures during loading surface as unchecked PersistenceRuntimeException.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BuildLifeSummary implements Serializable {
    
    private static final long serialVersionUID = 7645225923045633836L;
    
    
    /**
     * Separator placed between fields by toString.
     */
    public static final String DELIMITER = " | ";
    
    private Long buildLifeId;
    private boolean inactive = false;
    private Long projectId;
    private String projectName;
    private Long workflowId;
    private String workflowName;
    private Date date;
    private Long latestStatusId;
    private String latestStatusName;
    private String latestStatusColor;
    private String latestStamp;
    
    /**
     * Null means the parents are not loaded yet; initParentArray fills it once.
     * activeParentBuildLifes is a separate cache with the same rule.
     */
    private List parentBuildLifes = null;
    private List activeParentBuildLifes = null;
    
    
    /**
     * Variant without a status color: latestStatusColor stays null, so getLatestStatusColor
     * returns null for objects built here.
     */
    public BuildLifeSummary(Long buildLifeId,
            Long projectId,
            String projectName,
            Long workflowId,
            String workflowName,
            Date date,
            Long latestStatusId,
            String latestStatusName,
            String latestStamp,
            boolean inactive) {
        
        this.buildLifeId = buildLifeId ;
        this.projectId = projectId;
        this.projectName = projectName;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        // Goes through setDate so a clone is stored, not the caller's Date.
        setDate(date);
        this.latestStatusId = latestStatusId;
        this.latestStatusName = latestStatusName;
        this.latestStamp = latestStamp;
        this.inactive = inactive;
        
    }
    
    public BuildLifeSummary(Long buildLifeId,
            Long projectId,
            String projectName,
            Long workflowId,
            String workflowName,
            Date date,
            Long latestStatusId,
            String latestStatusName,
            String latestStatusColor,
            String latestStamp,
            boolean inactive) {
        
        this.buildLifeId = buildLifeId ;
        this.projectId = projectId;
        this.projectName = projectName;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        setDate(date);
        this.latestStatusId = latestStatusId;
        this.latestStatusName = latestStatusName;
        this.latestStatusColor = latestStatusColor;
        this.latestStamp = latestStamp;
        this.inactive = inactive;
        
    }
    
    
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    
    
    public boolean isInactive() {
        return inactive;
    }
    
    
    public Long getProjectId() {
        return projectId;
    }
    
    
    public String getProjectName() {
        return projectName;
    }
    
    
    public Long getWorkflowId() {
        return workflowId;
    }
    
    
    public String getWorkflowName() {
        return workflowName;
    }
    
    
    public Date getDate() {
        // Returns a copy on each call; a null date stays null.
        return (Date)(date == null ? null : date.clone());
    }
    
    
    protected void setDate(Date date) {
        this.date = (Date)(date == null ? null : date.clone());
    }
    
    
    public Long getLatestStatusId() {
        return latestStatusId;
    }
    
    
    public String getLatestStatusName() {
        return latestStatusName;
    }
    
    
    public String getLatestStatusColor() {
        return latestStatusColor;
    }
    
    
    public String getLatestStamp() {
        return latestStamp;
    }
    
    
    protected void initParentArray() {
        if(parentBuildLifes == null) {
            // With no id there is nothing to query, so an empty list is cached. Because the field
            // is now non-null, later calls do not query again.
            if(buildLifeId == null) {
                parentBuildLifes = new ArrayList();
            }
            else {
                try {
                    Handle[] array = null;
                    array = BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(
                            new Handle(BuildLife.class, buildLifeId));
                    // Copies the factory's array into an ArrayList, so the cache does not share
                    // storage with that array.
                    parentBuildLifes = new ArrayList(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    // The field is still null here, so the next call to a handle getter tries the
                    // query again.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    /**
     * Builds a fresh array from the cached list on each call, so changing the returned array
     * leaves the cache intact.
     */
    public Handle[] getParentBuildLifeHandleArray() {
        initParentArray();
        
        Handle[] result = null;
        result = new Handle[parentBuildLifes.size()];
        parentBuildLifes.toArray(result);
        
        return result;
    }
    
    
    /**
     * Same lazy pattern as initParentArray but for active parents. Loading one list does not load
     * the other.
     */
    protected void initActiveParentArray() {
        if(activeParentBuildLifes == null) {
            if(buildLifeId == null) {
                activeParentBuildLifes = new ArrayList();
            }
            else {
                try {
                    Handle[] array = null;
                    array = BuildLifeFactory.getInstance()
                            .restoreAllActiveParentsForBuildLife(new Handle(BuildLife.class, buildLifeId));
                    activeParentBuildLifes = new ArrayList(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    public Handle[] getActiveParentBuildLifeHandleArray() {
        initActiveParentArray();
        
        Handle[] result = null;
        result = new Handle[activeParentBuildLifes.size()];
        activeParentBuildLifes.toArray(result);
        
        return result;
    }
    
    
    /**
     * For example, id 42, project "Web", status id 3, status "Passed" and stamp "1.0.7" give "42 |
     * Web | 3 | Passed | 1.0.7". Null fields print as "null".
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        buf.append(buildLifeId);
        buf.append(DELIMITER);
        buf.append(projectName);
        buf.append(DELIMITER);
        buf.append(latestStatusId);
        buf.append(DELIMITER);
        buf.append(latestStatusName);
        buf.append(DELIMITER);
        buf.append(latestStamp);
        
        return buf.toString();
    }
    
}
