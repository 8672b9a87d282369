/*
 * Holds one status assigned to a build life, along with the project, workflow, job trace and stamp
 * shown beside it. It is a serializable value that a constructor fills once and callers then only
 * read. The assignment date is cloned on the way in and on the way out, so no caller shares the
 * stored Date. The parent build lives are not passed in; they are loaded from BuildLifeFactory on
 * the first getParentBuildLifeHandleArray call and then kept in the object.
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

public class StatusSummary implements Serializable {
    /**
     * Separator placed between the five fields that toString joins.
     */
    public static final String DELIMITER = " | ";

    private Long statusId;
    private String statusName;
    private String statusColor;
    private String statusGroupName;
    private Long jobTraceId;
    private Date dateAssigned;
    private Long buildProfileId;
    private Long projectId;
    private String projectName;
    private Long buildLifeId;
    private boolean inactive;
    private String latestStamp;
    private Long workflowId;
    private String workflowName;
    
    // associations
    private List parentBuildLifes = null;
    
    public StatusSummary(Long statusId, String statusName, String statusColor, 
            String statusGroupName, Long jobTraceId, Date dateAssigned, Long buildProfileId,
            Long projectId, String projectName, Long buildLifeId, boolean inactive, String latestStamp,
            Long workflowId, String workflowName) {
        this.statusId = statusId;
        this.statusName = statusName;
        this.statusColor = statusColor;
        this.statusGroupName = statusGroupName;
        this.jobTraceId = jobTraceId;
        // Goes through the setter so that the caller's Date is copied rather than kept.
        this.setDateAssigned(dateAssigned);
        this.buildProfileId = buildProfileId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.buildLifeId = buildLifeId;
        this.inactive = inactive;
        this.latestStamp = latestStamp;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
    }
    
    /**
     * Short form: only the name and build life are set, every other reference stays null, and
     * inactive stays false, so isBuildLifeActive returns true.
     */
    public StatusSummary(String statusName, Long buildLifeId) {
        this.statusName = statusName;
        this.buildLifeId = buildLifeId;
    }
    
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    
    public boolean isBuildLifeActive() {
        return !inactive;
    }
    
    public boolean isBuildLifeInactive() {
        return inactive;
    }
    
    public Long getStatusId() {
        return statusId;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getStatusGroupName() {
        return statusGroupName;
    }

    public Long getJobTraceId() {
        return jobTraceId;
    }

    private void setDateAssigned(Date date) {
        dateAssigned = date == null ? null : (Date) date.clone();
    }
    /**
     * Returns a fresh copy on each call, so changing the result leaves the stored date untouched;
     * null stays null.
     */
    public Date getDateAssigned() {
        return dateAssigned == null ? null : (Date) dateAssigned.clone();
    }

    public Long getBuildProfileId() {
        return buildProfileId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getLatestStamp() {
        return latestStamp;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * Loads the parents at most once per object, because after a successful load the list is
     * non-null and the check skips the lookup. A null build life id gives an empty list without
     * asking the factory. If the lookup throws, the field stays null and the next call tries
     * again.
     */
    protected void initParentArray() {
        if (parentBuildLifes == null) {
            if (buildLifeId == null) {
                parentBuildLifes = new ArrayList<Handle>();
            }
            else {
                try {
                    Handle[] array = null;
                    array = BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(
                                    new Handle(BuildLife.class, buildLifeId));
                    // Copied into an ArrayList because Arrays.asList gives a fixed-size view
                    // backed by the factory's array.
                    parentBuildLifes = new ArrayList<Handle>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    // Wrapped in an unchecked exception so the public getter needs no throws
                    // clause.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    public Handle[] getParentBuildLifeHandleArray() {
        initParentArray();
        Handle[] result = null;
        // A new array sized to the cached list is made on each call, so a caller that edits it
        // cannot alter the cached parents.
        result = new Handle[parentBuildLifes.size()];
        parentBuildLifes.toArray(result);
        return result;
    }
    
    
    /**
     * Joins name, job trace id, date, project name and latest stamp with DELIMITER. A null field
     * prints as null, so the short constructor gives, for example, Built | null | null | null |
     * null.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getStatusName());
        buf.append(DELIMITER);
        buf.append(getJobTraceId());
        buf.append(DELIMITER);
        buf.append(getDateAssigned());
        buf.append(DELIMITER);
        buf.append(getProjectName());
        buf.append(DELIMITER);
        buf.append(getLatestStamp());
        return buf.toString();
    }

}
