package com.torrotix.anthill3.domain.project.envprops;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.IProperty;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.commons.util.ObjectUtil;

import org.apache.commons.lang3.Validate;

/**
 * A named value bound to one project and one server group. Each link is held as a handle plus a
 * lazily resolved object, and the handle is what setters compare. Every setter calls setDirty only
 * when the value actually changes, so re-setting an equal value leaves the persistent state
 * untouched.
 */
public class ProjectEnvironmentProperty extends AbstractPersistent implements Named, IProperty {
    private static final long serialVersionUID = -2350113312966581600L;

    /**
     * The 'persistent' project this belongs to.
     */
    protected Project project;

    /**
     * The handle of the project this belongs to.
     */
    protected Handle projectHandle;

    /**
     * The 'persistent' server group this belongs to.
     */
    protected ServerGroup serverGroup;

    /**
     * The handle of the server group this belongs to.
     */
    protected Handle serverGroupHandle;

    /**
     * The name of the property.
     */
    private String name;

    /**
     * The value stored as a string.
     */
    private String value;

    /**
     * A description of the property
     */
    private String description;

    /**
     * Is this property secured
     */
    private boolean secureValue;

    private boolean passToBuilders;

    public ProjectEnvironmentProperty() {
        super();
    }

    public ProjectEnvironmentProperty(boolean isNew) {
        super(isNew);
    }

    /**
     * Gets the value of project
     *
     * @return Returns the project.
     */
    public Project getProject() {
        // Resolves the handle on first access and caches the result. A null handle returns the
        // stored project as is, which is null unless setProject put one there.
        if (project == null && projectHandle != null) {
            project = (Project) projectHandle.dereference();
        }

        return project;
    }

    /**
     * Sets the value of project
     *
     * @param project The project to set.
     */
    public void setProject(Project project) {
        // Change detection is by handle, not by object identity. Passing another instance of the
        // same stored project does not mark this dirty and keeps the cached object.
        Handle projectHandle = Handle.valueOf(project);
        if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
            setDirty();
            this.project = project;
            this.projectHandle = projectHandle;
        }
    }

    /**
     * Gets the value of projectHandle
     *
     * @return Returns the projectHandle.
     */
    public Handle getProjectHandle() {
        return projectHandle;
    }


    /**
     * Gets the value of serverGroup
     *
     * @return Returns the serverGroup.
     */
    public ServerGroup getServerGroup() {
        // Same lazy resolve-and-cache as getProject, keyed on serverGroupHandle.
        if (serverGroup == null && serverGroupHandle != null) {
            serverGroup = (ServerGroup) serverGroupHandle.dereference();
        }

        return serverGroup;
    }

    /**
     * Sets the value of serverGroup
     *
     * @param serverGroup The serverGroup to set.
     */
    public void setServerGroup(ServerGroup serverGroup) {
        // Compared by handle, as in setProject. Object and handle are replaced together so they
        // stay in step.
        Handle serverGroupHandle = Handle.valueOf(serverGroup);
        if (!ObjectUtil.isEqual(this.serverGroupHandle, serverGroupHandle)) {
            setDirty();
            this.serverGroup = serverGroup;
            this.serverGroupHandle = serverGroupHandle;
        }
    }

    /**
     * Gets the value of serverGroupHandle
     *
     * @return Returns the serverGroupHandle.
     */
    public Handle getServerGroupHandle() {
        return serverGroupHandle;
    }

    /**
     * Gets the value of name
     *
     * @return Returns the name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the value of name
     *
     * @param name The name to set.
     */
    public void setName(String name) {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // "". In either case the current name and dirty state are left as they were.
        Validate.notEmpty(name);

        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    /**
     * Gets the value of value
     *
     * @return Returns the value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of value
     *
     * @param value The value to set.
     */
    public void setValue(String value) {
        if (!ObjectUtil.isEqual(this.value, value)) {
            setDirty();
            this.value = value;
        }
    }

    public String getDisplayValue() {
        // Secure values are masked for display only. getValue still returns the stored text
        // unmasked.
        return this.isSecureValue() ? "*****" : this.value;
    }

    // IProperty compliance

    public boolean isSecure() {
        // IProperty aliases delegate to the secureValue accessors, so both names share one field
        // and the same dirty tracking.
        return isSecureValue();
    }

    /**
     * Gets the value of secureValue
     *
     * @return Returns the secureValue.
     */
    public boolean isSecureValue() {
        return secureValue;
    }

    public void setSecure(boolean secureValue) {
        setSecureValue(secureValue);
    }

    /**
     * Sets the value of secureValue
     *
     * @param secureValue The secureValue to set.
     */
    public void setSecureValue(boolean secureValue) {
        if (this.secureValue != secureValue) {
            setDirty();
            this.secureValue = secureValue;
        }
    }

    /**
     * Gets the value of passToBuilders
     *
     * @return Returns the passToBuilders.
     */
    public boolean isPassToBuilders() {
        return passToBuilders;
    }

    /**
     * Sets the value of passToBuilders
     *
     * @param passToBuilders The passToBuilders to set.
     */
    public void setPassToBuilders(boolean passToBuilders) {
        if (this.passToBuilders != passToBuilders) {
            setDirty();
            this.passToBuilders = passToBuilders;
        }
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(description, this.description)) {
            setDirty();
            this.description = description;
        }
    }

    public String getDescription() {
        return description;
    }
}
