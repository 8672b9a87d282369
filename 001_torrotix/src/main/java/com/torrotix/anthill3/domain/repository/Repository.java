/*
 * Models a source repository as an abstract persistent object with a name, a description, an
 * optional scripted source viewer and a lazily restored trigger. Each setter compares the old and
 * new value and calls setDirty only on a real change. In this class setDirty first checks the
 * current user's "write" permission through Authority, so any edit can fail with an authorization
 * error. store() registers a security Resource for a new repository, and setName keeps that
 * Resource's name in step. delete() requires write permission and no active projects, and it
 * removes the trigger before the base delete runs.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.sourceviewer.ScriptedSourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerTypeEnum;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The abstract base class for a source repository
 */
public abstract class Repository
        extends AbstractPersistent
        implements Named {
    public static final String INTERFACE_NAME = "Repository";

    /**
     * Key constants for repository type metadata; nothing in this class reads them.
     */
    public static final String TYPE_NAME = "type-name";
    public static final String VIEW_JSP = "view-jsp";
    public static final String SAVE_JSP = "save-jsp";
    public static final String CREATE_JSP = "create-jsp";
    public static final String DELETE_JSP = "delete-jsp";
    public static final String MODULE_LIST_PATH_NAME = "module-list-path";
    public static final String MODULE_CREATE_PATH_NAME = "module-create-path";
    public static final String MODULE_VIEW_PATH_NAME = "module-view-path";
    public static final String REPO_VIEW_PATH_NAME = "repo-view-path";
    public static final String REPO_SAVE_PATH_NAME = "repo-save-path";
    public static final String REPO_CREATE_PATH_NAME = "repo-create-path";
    public static final String REPO_DELETE_PATH_NAME = "repo-delete-path";
    public static final String REPO_EDIT_PATH_NAME = "repo-edit-path";
    public static final String REPO_SECURITY_PATH_NAME = "repo-security-path";

    /**
     * Changing this through setName also renames the matching security Resource.
     */
    private String name = null;

    /**
     * The user defined description
     */
    @XMLBasicElement(name = "description")
    String description = null;

    /**
     * The handle is the persisted link to the viewer; sourceViewer is only a cache of the
     * dereferenced object and may stay null while a handle is set.
     */
    Handle sourceViewerHandle = null;
    ScriptedSourceViewer sourceViewer = null;

    // Used for add resource to the security
    private boolean isStored = false;

    /**
     * Transient, so it is not serialized; getRepositoryTrigger restores it on demand.
     */
    private transient RepositoryTrigger trigger = null;

    /**
     * Constructor
     */
    public Repository() {
        super();
    }

    protected Repository(boolean isNew) {
        super(isNew);
    }

    /**
     * Gets the user defined description for the repository
     *
     * @return The description of the repository
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the user defined description of the repository
     *
     * @param description The new user defined description
     */
    public void setDescription(String description) {
        // setDirty runs before the assignment, so if the permission check throws, the field keeps
        // its old value.
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * Gets the name of the repository.
     *
     * @return The name of the repository.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the repository.
     *
     * @param name The new name of the repository.
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;

            // Runs only after a real rename; if no Resource exists yet, such as before the first
            // store, nothing is updated.
            updateResourceName();
        }
    }

    public abstract String sanitizeLabel(String label);

    public RepositoryTrigger getRepositoryTrigger() {
        if (trigger == null) {
            // A null result from the factory is not cached, so later calls query again.
            try {
                trigger = RepositoryTriggerFactory.getInstance().restoreForRepository(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
        return trigger;
    }

    public void setRepositoryTrigger(RepositoryTrigger trigger) {
        // The trigger must be non-null; it is pointed back at this repository before it is cached.
        trigger.setRepository(this);
        this.trigger = trigger;
    }

    public boolean hasSourceViewer() {
        // True as soon as a handle is held, even if the viewer itself has not been loaded.
        boolean result = sourceViewerHandle != null;
        return result;
    }

    public void setSourceViewer(ScriptedSourceViewer sourceViewer) {
        Handle sourceViewerHandle = Handle.valueOf(sourceViewer);
        // Compares handles, not objects, so passing another instance of the same stored viewer
        // counts as no change.
        if (!ObjectUtils.equals(this.sourceViewerHandle, sourceViewerHandle)) {
            setDirty();
            this.sourceViewerHandle = sourceViewerHandle;
            this.sourceViewer = sourceViewer;
        }
    }

    public SourceViewer getSourceViewer() {
        // Dereferences once and keeps the result; later calls return the cached viewer.
        if (sourceViewerHandle != null && sourceViewer == null) {
            sourceViewer = (ScriptedSourceViewer) sourceViewerHandle.dereference();
        }
        return sourceViewer;
    }

    /**
     * Does nothing and returns null, subclasses should override this to provide enum of their specific
     * SourceViewer
     */
    public SourceViewerTypeEnum getSourceViewerTypeEnum() {
        return null;
    }

    /**
     * Does nothing, subclasses should override this to provide ability to set specific sourceviewer
     */
    public void setSourceViewer(String s) {
    }

    /**
     * @return specific email address for this user in repository
     */
    public abstract String getUserEmail(String u)
            throws RepositoryException;

    public void setDirty() {
        try {
            // Permission is checked before the base class marks the object dirty, which makes
            // every setter of this class permission-guarded.
            if (!Authority.getInstance().hasPermission(this, "write")) {
                throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                        "write", "repository " + getName());
            }
        }
        catch (PersistenceException e) {
            // The checked persistence failure from the permission lookup is rethrown unchecked
            // because setDirty declares no exceptions.
            throw new PersistenceRuntimeException(e);
        }

        super.setDirty();
    }

    public void delete()
            throws UnableToDeleteException {
        try {
            // The unchecked authorization failure is converted to the checked
            // UnableToDeleteException that callers of delete expect.
            Authority.getInstance().assertPermission(this, "write");
        }
        catch (AuthorizationRuntimeException e) {
            throw new UnableToDeleteException(
                "Can not delete Repository - " + e.getMessage(), e);
        }

        try {
            String[] projectNames = RepositoryFactory.getInstance().getActiveProjectNamesForRepository(this);
            // Builds a comma-separated list; for active projects A and B the message is "in use by
            // projects - A, B".
            if (projectNames.length > 0) {
                StringBuilder message = new StringBuilder("in use by projects - ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            throw new UnableToDeleteException(e.getMessage(), e);
        }

        // delete associated trigger
        if (getRepositoryTrigger() != null) {
            // The second call reuses the trigger cached by the first, so it is restored at most
            // once.
            getRepositoryTrigger().delete();
        }

        // Runs only after the permission check and the project check pass and the trigger has been
        // deleted.
        super.delete();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#store()
     */
    public void store() {
        // The base store runs first, then the security Resource is created.
        super.store();
        // isStored keeps repeated store calls on the same instance from creating more than one
        // Resource, as long as isNew still reports true after super.store.
        if (!isStored && isNew()) {
            // Add this to the security list
            isStored = true;
            try {
                ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_REPOSITORY);
                // The Resource carries the current name and a handle to this repository, which is
                // how updateResourceName later finds it.
                Resource resource = new Resource(
                        true,
                        this.getName(),
                        resourceType,
                        new Handle(this));
                resource.store();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * Update the name of this resource if necessary.
     */
    private void updateResourceName() {
        try {
            // Looks up the Resource created in store; it is null when this repository has no
            // registered Resource yet.
            Resource resource
                = ResourceFactory.getInstance().restoreForPersistent(this);

            if (resource != null) {
                resource.setName(this.name);
                resource.store();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public abstract String getTypeName();

    public Persistent[] getMaterializedReferenceArray() {
        // Only a viewer that has already been loaded is added; a viewer known only by its handle,
        // and the trigger, are left out.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(super.getMaterializedReferenceArray());
        helper.addIfNotNull(sourceViewer);

        return helper.getArray();
    }
}
