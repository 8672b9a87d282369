/*
 * Holds a serializable record of an issue: its id, type, name, description, status and last date,
 * plus the build-life summaries linked to it. The last date is cloned when stored and when
 * returned. Summaries are appended through the protected addBuildLifeSummary in insertion order,
 * with duplicates kept. They are read back as a new array.
 */
package com.torrotix.anthill3.dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueSummary implements Serializable {
    
    
    private static final long serialVersionUID = 5626071225853849583L;
    
    private String issueId = null;
    private String type = null;
    private String name = null;
    private String description = null;
    private String status = null;
    private Date lastDate = null;
    /**
     * Starts empty and is never reassigned, so getBuildLifeSummaries returns an empty array, not
     * null, before any add.
     */
    private List buildLifeSummaries = new ArrayList();
    
    
    public IssueSummary(String issueId,
            String type,
            String name,
            String description,
            String status,
            Date lastDate) {
        
        this.issueId = issueId ;
        this.type = type;
        this.name = name;
        this.description = description;
        this.status = status;
        setLastDate(lastDate);
        
    }
    
    public String getIssueId() {
        return issueId;
    }
    
    public String getType() {
        return type;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getStatus() {
        return status;
    }
    
    public Date getLastDate() {
        return (Date)(lastDate == null ? null : lastDate.clone()) ;
    }
    
    protected void setLastDate(Date lastDate) {
        this.lastDate = (Date)(lastDate == null ? null : lastDate.clone());
    }
    
    protected void addBuildLifeSummary(BuildLifeSummary buildLifeSummary) {
        buildLifeSummaries.add(buildLifeSummary);
    }
    
    /**
     * Passing a typed, correctly sized array makes toArray fill and return a BuildLifeSummary[],
     * so the cast holds. A new array is built on each call.
     */
    public BuildLifeSummary[] getBuildLifeSummaries() {
        return (BuildLifeSummary[])buildLifeSummaries.toArray(
                new BuildLifeSummary[buildLifeSummaries.size()]);
    }
    
    
}
