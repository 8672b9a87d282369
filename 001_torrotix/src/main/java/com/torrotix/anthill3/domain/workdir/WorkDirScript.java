/*
 * Persistent, named record of a work directory path, together with the script group that owns it.
 * Every change goes through setDirty, which requires write permission on the current script group,
 * and setScriptGroup also checks the new group. The group is held as a handle plus a cached object
 * that is dereferenced on demand. delete refuses when the script is not deletable or when the
 * factory reports projects or active library jobs that still use it.
 */
package com.torrotix.anthill3.domain.workdir;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.commons.util.ObjectUtil;

public class WorkDirScript extends AbstractPersistent implements Named {
    
    private static final long serialVersionUID = -3552654431038712357L;
      
    private String name = null;
    private String description = null;
    private String workDirPath = null;
    /**
     * Checked first in delete: when false, delete throws before any permission check or usage
     * query.
     */
    private boolean canDelete = true;
    
    /**
     * The handle is the reference that setScriptGroup compares and that permission checks use;
     * scriptGroup is only a cache that getScriptGroup fills.
     */
    protected Handle scriptGroupHandle = null;
    private ScriptGroup scriptGroup = null;
    
    
    
    public WorkDirScript(String pathScript) {
    		this.workDirPath = pathScript;
    }
    
    public WorkDirScript() {
    }
    
    /**
     * Constructor.
     * @param isNew
     */
    protected WorkDirScript(boolean isNew) {
        super(isNew);
    }
    
    public void setName(String name) {
        // The comparison is null-safe, so setDirty and its permission check run only on a real
        // change; setting the same name again does nothing.
        if (!(this.name == null ? name == null : this.name.equals(name))) {
            setDirty();
            
            this.name = name;
        }

    }

    
    public String getName() {
        return name;
    }
    
    public void setDescription(String description) {
        if (!(this.description == null ? description == null : this.description.equals(description))) {
            setDirty();
            
            this.description = description;
        }

    }
    public String getDescription() {
        return description;
    }
    
    public void setPathScript(String script) {
        if (!(this.workDirPath == null ? script == null : this.workDirPath.equals(script))) {
            setDirty();
            
            this.workDirPath = script;
        }
    }
    public String getPathScript() {
        return this.workDirPath;
    }
    
    public void setScriptGroup(ScriptGroup scriptGroup) {
        // Handles are compared rather than objects, so passing another instance of the same stored
        // group changes nothing.
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            // Leaving a group requires write permission on it, and joining a group that is already
            // stored requires write permission on that group; a group that is still new is exempt.
            if (this.scriptGroupHandle != null) {
                Authority.getInstance().assertPermission(this.scriptGroupHandle, "write");
            }

            if (scriptGroup != null && !scriptGroup.isNew()) {
                Authority.getInstance().assertPermission(scriptGroup, "write");
            }
            
            // setDirty runs while the old handle is still in place, so its check again targets the
            // group being left.
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }
    
    public ScriptGroup getScriptGroup() {
        // Once the handle has been dereferenced to a non-null group, later calls return the cached
        // object.
        if (scriptGroup == null && scriptGroupHandle != null) {
            scriptGroup = (ScriptGroup) scriptGroupHandle.dereference();
        }
        return scriptGroup;
    }
    
    
    public boolean isDeletable() {
        return this.canDelete;
    }
    
    
    @Override
    public void setDirty() {
        // A script without a group can be changed without any check; once it has a group, every
        // change requires write permission on it.
        if (this.scriptGroupHandle != null) {
            Authority.getInstance().assertPermission(this.scriptGroupHandle, "write");
        }
        super.setDirty();
    }
    
    
    @Override
    public void delete() throws UnableToDeleteException {
        StringBuilder msg = new StringBuilder("This Work Dir Script (");
        msg.append(this.getName()).append(") can not be deleted");
        if (!isDeletable()) {
            throw new UnableToDeleteException(msg.toString());
        }
        if (this.scriptGroupHandle != null) {
            Authority.getInstance().assertPermission(this.scriptGroupHandle, "write");
        }
        try {
            // A script that was never stored has no id, and the factory then returns empty arrays
            // without running a query.
            String[] projectNames = WorkDirScriptFactory
                .getInstance().getProjectNamesForWorkDirScript(this);
            String[] libConfigJobs = WorkDirScriptFactory
                .getInstance().getActiveLibraryJobNamesForWorkDirScript(this);

            boolean usedByProjects = projectNames.length > 0;
            boolean usedByLibraryConfigs = libConfigJobs.length > 0;

            if (usedByProjects) {
                msg.append(", it is in use by Project(s): ");
                for (int i = 0; i < projectNames.length; i++) {
                    if (i != 0) {
                        msg.append(", ");
                    }
                    msg.append(projectNames[i]);
                }
            }

            // Example: projects A and B plus library job J give "This Work Dir Script (x) can not
            // be deleted, it is in use by Project(s): A, B, and it is in use by Library Job(s):
            // J".
            if (usedByLibraryConfigs) {
                msg.append(", ");
                if (usedByProjects) {
                    msg.append("and ");
                }
                msg.append("it is in use by Library Job(s): ");
                for (int i = 0; i < libConfigJobs.length; i++) {
                    if (i != 0) {
                        msg.append(", ");
                    }
                    msg.append(libConfigJobs[i]);
                }
            }

            if (usedByProjects || usedByLibraryConfigs) {
                throw new UnableToDeleteException(msg.toString());
            }

        }
        catch (PersistenceException e) {
            // A persistence failure during the usage check becomes unchecked, and the script is
            // left in place.
            throw new PersistenceRuntimeException(e);
        }
        // Reached only when the script is deletable, the permission check has passed and nothing
        // uses it.
        super.delete();
    }
}
