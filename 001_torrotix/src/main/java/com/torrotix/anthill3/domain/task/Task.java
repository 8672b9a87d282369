package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * <code>Task</code> represents a task created by a workflow
 * to have another user perform some work that will allow the workflow
 * to continue.
 */
public abstract class Task extends AbstractPersistent
implements Serializable {
    /** Generated serial version ID. */
    private static final long serialVersionUID = 5722761662244060013L;

    Date creationDate = null;
    Date expirationDate = null;
    Date completionDate = null;
    protected boolean completed = false;

    /**
     * Transient, so Java serialization drops it. roleId is kept so that getRole can restore the
     * role again.
     */
    private transient Role role = null;
    Long roleId = null;
    private transient User userWhoCompleted = null;
    Long userWhoCompletedId = null;
    
    /**
     * Transient cache. jobTraceHandle is the serialized reference that getJobTrace dereferences
     * when this field is null.
     */
    private transient WorkflowDefinitionJobTrace jobTrace = null;
    Handle jobTraceHandle = null;

    /**
     * Set the creation date.
     * @param creationDate date
     */
    public void setCreationDate(
            Date creationDate) {
        // The date is cloned so that a caller changing its own Date afterwards does not alter this
        // task's stored value.
        setDirty();
        this.creationDate = (creationDate == null) ? null : 
            (Date) creationDate.clone();
    }
    
    /**
     * @return the creation date
     */
    public Date getCreationDate() {
        // Returns a copy, so callers cannot mutate the stored creation date.
        return (creationDate == null) ? null : 
            (Date) creationDate.clone();
    }
    
    /**
     * Set the expiration date.
     * @param expirationDate expiration date
     */
    public void setExpirationDate(Date expirationDate) {
        setDirty();
        this.expirationDate = (expirationDate == null) ? null : 
            (Date) expirationDate.clone();
    }
    
    /**
     * @return the expiration date
     */
    public Date getExpirationDate() {
        return (expirationDate == null) ? null : 
            (Date) expirationDate.clone();
    }

    /**
     * Set the job trace this task is part of.
     * @param jobTrace job trace
     */
    public void setJobTrace(WorkflowDefinitionJobTrace jobTrace) {
        setDirty();

        // A null job trace also clears the handle, so getJobTrace cannot reload a previously set
        // trace.
        if (jobTrace != null) {
            this.jobTraceHandle = new Handle(jobTrace);
        }
        else {
            this.jobTraceHandle = null;
        }
        
        this.jobTrace = jobTrace;
    }

    /**
     * @return the job trace this task is part of.
     */
    public WorkflowDefinitionJobTrace getJobTrace() {
        // The job trace is loaded from the handle on first use and cached until the next
        // setJobTrace.
        if ((jobTrace == null) && (jobTraceHandle != null)) {
            jobTrace = (WorkflowDefinitionJobTrace) jobTraceHandle.dereference();
        }

        return jobTrace;
    }
    
    /**
     * @return the build life or null if this task was not
     * a product of a build life. (E.g., operation).
     */
    public BuildLife getBuildLife() {
        BuildLife result = null;
        WorkflowDefinitionJobTrace jobTrace = getJobTrace();
        // Job traces other than build-life traces, such as operations, give a null build life.
        if (jobTrace instanceof BuildLifeJobTrace) {
            result = ((BuildLifeJobTrace) jobTrace).getBuildLife();
        }
        return result;
    }

    /**
     * @return the completion date
     */
    public Date getCompletionDate() {
        return (completionDate == null) ? null : 
            (Date) completionDate.clone();
    }
    
    /**
     * Mark this task complete. 
     * @throws AuthorizationRuntimeException if the user running the UOW 
     * does not have the necessary role.
     * @throws IllegalStateException if the task has already been completed.
     */
    public void complete() {
        // This check runs before the role check. A second completion therefore reports who
        // completed the task first, not a role error.
        assertNotCompleted();
        User user = UnitOfWork.getCurrent().getUser();
        // Completion is refused when the unit of work has no current user.
        if ((user == null) || !user.hasRole(getRole())) {
            StringBuilder msg = new StringBuilder("User [");
            if (user == null) {
                msg.append("user reference null");
            }
            else {
                msg.append("name=\"" + user.getName() + "\"");
            }
            msg.append("] does not have the required role [");
            if (getRole() == null) {
                msg.append("role reference null");
            }
            else {
                msg.append("role=\"" + getRole().getName() + "\"");
            }
            msg.append("] to complete this task.");
            throw new AuthorizationRuntimeException(msg.toString());
        }
        
        // State changes happen only after both checks pass, so a refused completion leaves the
        // task untouched.
        setDirty();
        this.completionDate = new Date();
        this.completed = true;
        this.userWhoCompleted = user;
        // The id is stored as well as the user, so getUserWhoCompleted can restore the user after
        // a reload or deserialization.
        this.userWhoCompletedId = userWhoCompleted.getId();
    }

    /**
     * @return true if this task has already been acted upon
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Set the role that must be used to complete this task.
     * @param roleId the id of the role to set
     */
    public void setRoleId(Long roleId) {
        setDirty();
        this.roleId = roleId;
        this.role = null;
    }
    
    /**
     * @return the id to the role that must be used to complete this task.
     */
    public Long getRoleId() {
        return roleId;
    }

    public Role getRole() {
        if ((roleId != null) && (role == null)) {
            try {
                // The checked PersistenceException is wrapped so the getter needs no throws
                // clause.
                role = RoleFactory.getInstance().restore(roleId);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return role;
    }

    public void setUserWhoCompletedId(Long userWhoCompletedId) {
        this.userWhoCompletedId = userWhoCompletedId;
    }

    public Long getUserWhoCompletedId() {
        return userWhoCompletedId;
    }


    public User getUserWhoCompleted() {
        if ((userWhoCompletedId != null) && (userWhoCompleted == null)) {
            try {
                userWhoCompleted = UserFactory.getInstance().restore(userWhoCompletedId);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return userWhoCompleted;
    }


	/**
     * If this task has already been completed, throw an exception containing
     * details about the previous user to complete this task.
     * 
     * See {@link #complete()}.
     */
    protected void assertNotCompleted() {
    	if (isCompleted()) {
    		String msg = "This task has already been completed by %s at %s";
    		String userName = getUserWhoCompleted().getName();
    		Date completeDate = getCompletionDate();
    		String date = DateHelper.getInstance().getLongDateTimeFormat().format(completeDate);
    		throw new IllegalStateException(String.format(msg, userName, date));
    	}
    }
}
