/*
 * Persistent version of a project, holding a version string, a description, a released flag and a
 * sequence number. The project is kept both as a Handle and as a transient cached reference that
 * getProject fills lazily from the handle. Every setter marks the object dirty. A rename of a
 * version that is not new sends VersionReNamedEvent, and each change of the released flag sends
 * VersionReleasedEvent or VersionUnReleasedEvent through EventService.
 */
package com.torrotix.anthill3.domain.version;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.version.event.VersionReNamedEvent;
import com.torrotix.anthill3.domain.version.event.VersionReleasedEvent;
import com.torrotix.anthill3.domain.version.event.VersionUnReleasedEvent;
import com.torrotix.anthill3.services.event.EventService;

import java.io.Serializable;

public final class Version 
        extends AbstractPersistent
        implements Serializable {
    private static final long serialVersionUID = -7965060927388056983L;
    
    /**
     * Transient, so it is not serialized; after deserialization getProject rebuilds it from
     * projectHandle.
     */
    protected transient Project project = null;
    protected Handle projectHandle;
    
    protected String version;
    protected String description = null;
    protected boolean released = false;
    protected int seq = 0;
    
    /**
     * CNSTR
     */
    public Version(Project project, String version) {
        // Passes isNew as true, so setVersionStr sends no rename event while the superclass still
        // reports the object as new.
        this(project, version, true);
    }
    
    /**
     * CNSTR
     */
    public Version(Project project, String version, boolean isNew) {
        super(isNew);
        
        this.project = project;
        // A null project leaves the handle null, and getProject then returns null.
        this.projectHandle = (project == null) ? null : new Handle(project);
        this.version = version;
    }

    
    /**
     * CNSTR
     */
    public Version(Handle projectHandle, String version, boolean isNew) {
        super(isNew);
        
        // Only the handle is stored; the project is dereferenced on the first getProject call.
        this.project = null;
        this.projectHandle = projectHandle;
        this.version = version;
    }
    
    /**
     * @param project
     */
    public void setProject(Project project) {
        this.setDirty();
        this.project = project;
        this.projectHandle = (project == null) ? null : new Handle(project);
    }
    
    public Project getProject() {
        // The dereferenced project is cached, so later calls skip the handle.
        if (this.project == null && this.projectHandle != null) {
            this.project = (Project) this.projectHandle.dereference();
        }
        
        return this.project;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#getName()
     */
    @Override
    public String getName() {
        return getVersionStr();
    }
    
    public void setVersionStr(String version) {
        // The version must be non-null, or equals throws NullPointerException. Setting the same
        // string marks nothing dirty and sends no event.
        if (!version.equals(this.version)) {
            setDirty();
            this.version = version;
            if (!isNew()) {
                EventService.getInstance().sendEvent(new VersionReNamedEvent(this));
            }
        }
    }
    
    public String getVersionStr() {
        return this.version;
    }
    
    /**
     * @param description
     */
    public void setDescription(String description) {
        this.setDirty();
        this.description = description;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    /**
     * @param released
     */
    public void setReleased(boolean released) {
        // Only a real change marks the object dirty and sends one event. For example, false to
        // true sends VersionReleasedEvent, while a second setReleased(true) does nothing. The
        // field is updated first, so listeners see the new state.
        if (this.released != released) {
            this.setDirty();
            this.released = released;
            if (released) {
                EventService.getInstance().sendEvent(new VersionReleasedEvent(this));
            } else {
                EventService.getInstance().sendEvent(new VersionUnReleasedEvent(this));
            }
        }
    }
    
    public boolean isReleased() {
        return this.released;
    }

    /**
     * @param seq the seq to set
     */
    public void setSeq(int seq) {
        // Unlike setReleased, this marks the object dirty even when seq is unchanged.
        this.setDirty();
        this.seq = seq;
    }

    /**
     * @return the seq
     */
    public int getSeq() {
        return seq;
    }
}
