/*
 * Serializable record of one source change set: who committed it, when, and to which repository,
 * module and branch, with its list of changes and the builds it fed into. Package code fills in
 * changes, builds and properties after construction. Build.setChangeSets calls addBuild, so each
 * build it is given also appears here.
 */
package com.torrotix.anthill3.dashboard.changes;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * A set of changes that is part of one or more builds.
 */
public class ChangeSet
    implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    
    
    private Long dbId;
    private String id;
    private String comment;
    private String user;
    private Long repoId;
    private String module;
    private String branch;
    private Date date;
    /**
     * Stays an empty immutable list until setChanges replaces it.
     */
    private List<Change> changes = Collections.emptyList();
    private List<Build> builds = new LinkedList<Build>();  // These are Build objects
    
    protected Properties properties;
    
    
    
    public ChangeSet(Long dbId, String id, String comment, String user, 
                     Date date, Long repoId, String module, String branch) {
        this.dbId = dbId;
        this.id = id;
        this.comment = comment;
        this.user = user;
        // The date is cloned here and copied again in getDate, so no caller holds the stored
        // instance.
        this.date = date == null ? null : (Date) date.clone();
        this.repoId = repoId;
        this.module = module;
        this.branch = branch;
    }
    
    
    
    public Long getDbId() {
        return this.dbId;
    }
    
    
    
    public String getId() {
        return this.id;
    }
    
    
    
    public String getComment() {
        return this.comment;
    }
    
    
    
    public String getUser() {
        return this.user;
    }
    
    
    
    public Long getRepoId() {
        return this.repoId;
    }
    
    
    
    public String getModule() {
        return this.module;
    }
    
    
    
    public String getBranch() {
        return this.branch;
    }
    
    
    
    public Date getDate() {
        return this.date == null ? null : new Date(this.date.getTime());
    }
    
    
    
    public List<Change> getChanges() {
        return Collections.unmodifiableList(this.changes);
    }
    
    
    
    /**
     * Stores the list as given. It must not be null, since getChanges wraps it in an unmodifiable
     * view.
     */
    void setChanges(List<Change> changes) {
        this.changes = changes;
    }
    
    
    
    public List<Build> getBuilds() {
        return Collections.unmodifiableList(this.builds);
    }
    
    
    
    /**
     * There is no duplicate check, so the same build added twice is listed twice.
     */
    void addBuild(Build build) {
        this.builds.add(build);
    }
    
    
    
    /**
     * Returns a copy that flattens defaults: propertyNames includes names from any default
     * Properties, and each one is written as a plain entry. setProperties must have been called
     * first, because properties starts out null.
     */
    public Properties getProperties() {
        Properties result = new Properties();
        
        Enumeration<String> propNames = (Enumeration<String>) this.properties
                .propertyNames();
        while (propNames.hasMoreElements()) {
            String propName = propNames.nextElement();
            result.setProperty(propName, this.properties.getProperty(propName));
        }
        
        return result;
    }
    
    
    
    protected void setProperties(Properties props) {
        this.properties = props;
    }
}
