package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.status.Status;

import org.apache.commons.lang3.StringUtils;

/**
 * Represent the origin for a build life status where the status was generated (and assigned) by a User.
 */
public class BuildLifeStatusOriginUser implements BuildLifeStatusOrigin {
    
    /**
     * Only the three handles are serialized. The project is transient and has no handle, so it is
     * null after deserialization.
     */
    private static final long serialVersionUID = 1L;
    
    private transient User user;
    private transient Project project;
    private transient BuildLife buildLife;
    private transient Status status;
    protected Handle userHandle;
    protected Handle buildLifeHandle;
    protected Handle statusHandle;
    
    
    /**
     * Constructor with user, project, build life and status references
     * 
     * @param user (not null)
     * @param project (not null)
     * @param bl (not null)
     * @param status (not null)
     */
    BuildLifeStatusOriginUser(User user, Project project, BuildLife bl, Status status) {
        // A null value for any of the four arguments throws IllegalArgumentException. The user,
        // build life and status get handles here and are also held as objects.
        if (user == null || project == null || bl == null || status == null) {
            throw new IllegalArgumentException(
                    "Build life status cannot be created without a User, Project, or BuildLife reference.");
        }
        this.userHandle = Handle.valueOf(user);
        this.buildLifeHandle = Handle.valueOf(bl);
        this.statusHandle = Handle.valueOf(status);
        this.user = user;
        this.project = project;
        this.buildLife = bl;
        this.status = status;
    }

    /**
     * The project is taken from the build life, which is loaded from its handle right away. So
     * that handle must resolve.
     */
    BuildLifeStatusOriginUser(Handle userHandle, Handle blHandle, Handle statusHandle) {
        if (userHandle == null || blHandle == null || statusHandle == null) {
            throw new IllegalArgumentException(
                    "Build life status cannot be created without a User, Project, or BuildLife reference.");
        }
        this.userHandle = userHandle;
        this.buildLifeHandle = blHandle;
        this.statusHandle = statusHandle;
        this.project = getBuildLife().getProject();
    }
    
    /**
     * @return The User instance that assigned this status
     */
    public User getUser() {
        // The user is loaded once from its handle and then cached.
        if (user == null && userHandle != null) {
            user = (User) userHandle.dereference();
        }
        return user;
    }
    
    public Project getProject() {
        return project;
    }
    
    public BuildLife getBuildLife() {
        // The build life is loaded once from its handle and then cached.
        if (buildLife == null && buildLifeHandle != null) {
            buildLife = (BuildLife) buildLifeHandle.dereference();
        }
        return buildLife;
    }
    
    public String getStatus() {
        if (status == null && statusHandle != null) {
            status = (Status) statusHandle.dereference();
        }
        // Returns the status name, not the status object.
        return status.getName();
    }
    
    public String getMessage() {
        String userName = null;
        User user = getUser();
        if (user != null) {
            userName = user.getName();
        }
        String status = getStatus();
        String msg = "User %s assigned status: %s";
        // An empty or missing user name or status name prints as "[unknown]". For example: "User
        // [unknown] assigned status: [unknown]".
        return String.format(msg,
                StringUtils.defaultIfEmpty(userName, "[unknown]"),
                StringUtils.defaultIfEmpty(status, "[unknown]"));
    }
    
}
