/*
 * Records what stays known about a build life after it is deleted: the user who deleted it, its
 * id, its build profile, its stamp values and the statuses it held. User, profile and statuses are
 * kept as handles and reloaded on each getter call, while the id and stamp strings are copied as
 * plain values when the object is built.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.workflow.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class DeletedBuildLifeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long buildLifeId;
    private Handle userHandle;
    private Handle buildProfileHandle;
    private List<String> stampValues = new ArrayList<String>();
    private List<Handle> statuses = new ArrayList<Handle>();
    
    
    protected DeletedBuildLifeInfo(User user, BuildLife buildLife) {
        Validate.notNull(user);
        Validate.notNull(buildLife);
        // A build life that is still new is rejected with IllegalArgumentException, while the null
        // checks above throw NullPointerException.
        Validate.isTrue(!buildLife.isNew(),
                "Can not delete a new buildlife");
        
        this.userHandle = Handle.valueOf(user);
        this.buildLifeId = buildLife.getId();
        this.buildProfileHandle = Handle.valueOf(buildLife.getProfile());
        
        // Only the stamp values are kept. Stamp dates, styles and origins are dropped.
        for (BuildLifeStamp stamp : buildLife.getStampArray()) {
            this.stampValues.add(stamp.getStampValue());
        }
        
        // One handle is kept per status entry, in array order, so repeated statuses stay repeated.
        // Dates and origins are dropped.
        for (BuildLifeStatus status : buildLife.getStatusArray()) {
            this.statuses.add(Handle.valueOf(status.getStatus()));
        }
    }
    
    
    public User getUser() {
        return (User) userHandle.dereference();
    }
    
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    
    public List<String> getStampValues() {
        return Collections.unmodifiableList(stampValues);
    }
    
    
    public List<Status> getStatuses() {
        // Builds a fresh list on each call by dereferencing every stored handle.
        List<Status> statuses = new ArrayList<Status>();
        
        for (Handle statusHandle : this.statuses) {
            statuses.add((Status) statusHandle.dereference());
        }
        
        return Collections.unmodifiableList(statuses);
    }
    
    public BuildProfile getBuildProfile() {
        return (BuildProfile) this.buildProfileHandle.dereference();
    }
    
    
    public Handle getBuildProfileHandle() {
        return buildProfileHandle;
    }
    
    
    /**
     * The workflow and project are looked up through the profile at call time rather than stored.
     */
    public Workflow getOriginatingWorkflow() {
        return getBuildProfile().getWorkflow();
    }
    
    public Project getProject() {
        return getBuildProfile().getProject();
    }

}
