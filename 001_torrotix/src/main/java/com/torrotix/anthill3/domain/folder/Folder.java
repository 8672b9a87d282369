package com.torrotix.anthill3.domain.folder;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.JobConfigFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionFactory;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Abstraction for a group of projects in a folder structure
 */
public class Folder 
    extends AbstractPersistent
    implements Serializable, Named {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -8693723129879713300L;

    /**
     * Shows "Root" in the error when the folder has no name. A PersistenceException from the
     * permission check is rethrown unchecked.
     */
    public static void assertWrite(Folder folder) {
        try {
            if (!Authority.getInstance().hasPermission(folder, "write")) {
                String folderName = "folder " + (folder.getName() == null ? "Root" : folder.getName());
                throw AuthorizationRuntimeException.createExceptionForCurrentUser("write", folderName);
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Deletes in array order. The first exception stops the remaining deletes.
     */
    private static void deleteArray(Persistent[] array) {
        for (final Persistent element : array) {
            element.delete();
        }
    }

    /**
     * The name of the folder.
     */
    protected String name;
    
    /**
     * The description of the folder.
     */
    protected String description;
    
    /**
     * Indicates whether the folder is active or deleted.
     */
    protected boolean isActive;
    
    /**
     * The folder in which this folder resides.
     * holds the persistent value for the parent field
     */
    protected Handle parentHandle;

    /**
     * If the folder is stored yet or not.
     */
    private boolean isStored = false;

    /**
     * The materialized parent cache.
     */
    private transient Folder parent;
    
    /**
     * The materialized children cache.
     */
    private transient Folder[] children;
    
    /**
     * The materialized projects cache.
     */
    private transient Project[] projects;
    
    /**
     * The materialized workflowDefinitions cache.
     */
    private transient WorkflowDefinition[] workflowDefs;
    
    /**
     * The materialized jobConfigs cache.
     */
    private transient JobConfig[] jobConfigs;
    
    /**
     * The materialized codestationProjects cache.
     */
    private transient CodestationProject[] codestationProjects;

    /**
     * Creates a new folder within the given parent.
     * 
     * @param parent the parent folder of the new folder
     */
    public Folder(Folder parent) {
        super(true);
        // The checks in setParent apply at construction, including write permission on the parent.
        // The recursion check passes trivially because a new folder has no children.
        setParent(parent);
    }
    
    /**
     * Default constructor.
     */
    public Folder(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return the name of the folder
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name of the folder.
     * @param name the name of the folder
     */
    public void setName(String name) {
        // Blank names are rejected and names are stored trimmed. A name equal after trimming, such
        // as " Docs " over "Docs", neither marks the folder dirty nor renames its resource.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
            
            // Keeps the security resource's name in step with the folder's name.
            updateResourceName();
        }
    }
    
    /**
     * @return the description of the folder.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets the description of the folder.
     * @param description the description of the folder.
     */
    public void setDescription(String description){
        setDirty();
        this.description = description;
    }

    /**
     * @return a clone of the array of projects.
     */
    public Project[] getProjects() {
        initProjects();
        // Returns a copy so callers cannot alter the cached array.
        return (projects == null) ? null : projects.clone();
    }

    /**
     * @return a clone of the array of lifecycle based projects.
     */
    public Project[] getLifeCycleBasedProjects() {
        initProjects();
        List<Project> projectList = new ArrayList<Project>();
        // Never returns null, even when projects is null; it returns an empty array instead.
        for (int i = 0; (projects != null) && (i < projects.length); i++) {
            if (projects[i].isLifeCycleBased()) {
                projectList.add(projects[i]);
            }
        }
        Project[] projectArray = new Project[projectList.size()];
        projectList.toArray(projectArray);
        return projectArray.clone();
    }

    /**
     * @return a clone of the array of non-lifecycle based projects.
     */
    public Project[] getNonLifeCycleBasedProjects() {
        initProjects();
        List<Project> projectList = new ArrayList<Project>();
        for (int i = 0; (projects != null) && (i < projects.length); i++) {
            if (!projects[i].isLifeCycleBased()) {
                projectList.add(projects[i]);
            }
        }
        Project[] projectArray = new Project[projectList.size()];
        projectList.toArray(projectArray);
        return projectArray.clone();
    }

    /**
     * Initializes the projects array if it is null.
     */
    private void initProjects() {
        // Loaded once and cached. The field is transient, so it is reloaded after deserialization.
        if (projects == null) {
            try {
                projects = ProjectFactory.getInstance().restoreAllForFolder(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * @return a clone of the array of codestation projects.
     */
    public CodestationProject[] getCodestationProjects() {
        initCodestationProjects();
        return (codestationProjects == null) ? null : codestationProjects.clone();
    }

    /**
     * Initializes the codestationProjects array if it is null.
     */
    private void initCodestationProjects() {
        if (codestationProjects == null) {
            try {
                codestationProjects = CodestationProjectFactory.getInstance().restoreAllCodestationForFolder(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * @return a clone of the array of WorkflowDefinition.
     */
    public WorkflowDefinition[] getWorkflowDefinitions() {
        initWorkflowDefinitions();
        return (workflowDefs == null) ? null : workflowDefs.clone();
    }

    /**
     * Initializes the workflowsDefs array if it is null.
     */
    private void initWorkflowDefinitions() {
        if (workflowDefs == null) {
            try {
                workflowDefs =
                        WorkflowDefinitionFactory.getInstance().restoreAllLibraryForFolder(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * @return a clone of the array of JobConfig.
     */
    public JobConfig[] getJobConfigs() {
        initJobConfigs();
        return (jobConfigs == null) ? null : jobConfigs.clone();
    }

    /**
     * Initializes the jobConfigs array if it is null.
     */
    private void initJobConfigs() {
        if (jobConfigs == null) {
            try {
                jobConfigs = JobConfigFactory.getInstance().restoreAllLibraryForFolder(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * @return is this the top folder.
     */
    public boolean isRoot() {
        // The root folder is the one with id -1, the same id FolderFactory.restoreRoot uses.
        return Long.valueOf(-1L).equals(getId()); 
    }

    /**
     * @return the folder in which this one resides
     * or {@code null} if this a top level folder.
     */
    public Folder getParent() {
        if (parent == null && parentHandle != null) {
            parent = (Folder) parentHandle.dereference();
        }
        return parent;
    }

    /**
     * Sets the folder that contains this one.
     * @param parent the owner folder, must not be {@code null}
     */
    public void setParent(Folder parent) {
        if (parent == null) {
            throw new IllegalArgumentException("Folder parent is required");
        }
        // Rejects a parent that is this folder itself or already a descendant of it, which would
        // create a cycle.
        if (parent == this || (getId() != null && getId().equals(parent.getId())) || isChildRecursive(parent)) {
            throw new IllegalArgumentException("Changing the folder's parent would cause a recursive structure.");
        }
        // Needs write permission on the new parent; setDirty then checks write permission on this
        // folder too.
        assertWrite(parent);
        
        setDirty();
        this.parent = parent;
        this.parentHandle = Handle.valueOf(parent);
    }

    protected boolean isChildRecursive(Folder f) {
        // Walks all descendants depth first, loading each level's children from storage.
        for (Folder child : this.getChildren()) {
            if (child.equals(f) || child.isChildRecursive(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a clone of the array of subfolders.
     */
    public Folder[] getChildren() {
        initChildren();
        return (children == null) ? null : children.clone();
    }
    
    /**
     * Initializes the children array if it is null.
     */
    private void initChildren() {
        if (children == null) {
            // A folder that has never been stored can have no stored children, so the query is
            // skipped.
            if (isNew()) {
                children = new Folder[0];
            }
            else {
                try {
                    children = FolderFactory.getInstance().restoreAllChildren(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    /**
     * @return whether the folder is active or deleted.
     */
    public boolean isActive() {
        return isActive;
    }
    
    /**
     * @param isActive whether the folder should be active or deleted.
     */
    public void setActive(boolean isActive) {
        // Deactivation cascades down to all subfolders and projects. Activation cascades up
        // through the parents instead, so no active folder sits under an inactive one.
        if (!isActive && this.isActive) {
            setDirty();
            this.isActive = isActive;
            
            Folder[] children = getChildren();
            for (int i = 0; i < children.length; i++) {
                children[i].setActive(false);
            }
            
            Project[] projects = getProjects();
            for (int i = 0; i < projects.length; i++) {
                projects[i].setActive(false);
            }
        }
        else if (isActive && !this.isActive) {
            setDirty();
            this.isActive = isActive;
            
            getParent().setActive(true);
        }
    }
    
    /**
     * @return the path for the folder, which is the parent folder paths
     * plus this folder's name.
     */
    public String getPath() {
        // Builds the path recursively from the top down. A parent path "A/" and name "B" give
        // "A/B/". A slash is appended only when the result does not already end in one.
        String path = "";
        if (getParent() != null) {
            path = getParent().getPath();
        }
        
        path += getName();
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }
    
    /**
     * @see AbstractPersistent#setDirty()
     */
    public void setDirty() {
        // Every change first requires write permission on this folder. A failed check throws
        // before anything is marked dirty.
        assertWrite(this);
        super.setDirty();
    }

    /**
     * @see AbstractPersistent#store()
     */
    public void store() {
        // Stores an unsaved parent first so this folder's parent handle refers to a stored object.
        // Only a parent already loaded into the cache is checked.
        if (parent != null && parent.isNew()) {
            parent.store();
        }
        super.store();

        // Creates the folder's security resource once, after the first store. isStored prevents a
        // second resource if store is called again while isNew is still true.
        if (!isStored && isNew()) {
            isStored = true;
            try {
                // resource type id of folders
                ResourceType resourceType = ResourceTypeFactory.getInstance()
                        .restore(ResourceType.TYPE_FOLDER);
                // The resource takes the folder's name at this point; later renames go through
                // updateResourceName.
                Resource resource = new Resource(true, getName(), resourceType, new Handle(this));
                resource.store();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * @return the list of materialized references to other Persistants.
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // Only caches that have been loaded are listed; null caches are skipped.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        helper.addIfNotNull(children);
        helper.addIfNotNull(codestationProjects);
        helper.addIfNotNull(jobConfigs);
        helper.addIfNotNull(parent);
        helper.addIfNotNull(projects);
        helper.addIfNotNull(workflowDefs);
        return helper.getArray();
    }
    
    /**
     * Deletes the folder, its children (recursively) and the other child objects.
     */
    public void delete() 
    throws UnableToDeleteException {

        // Checks permission before anything is deleted. Contents are deleted before the folder
        // itself: subfolders, projects, workflow definitions, job configs, then codestation
        // projects.
        assertWrite(this);

        Folder[] children = getChildren();
        deleteArray(children);

        Project[] projects = getProjects();
        deleteArray(projects);

        deleteArray(getWorkflowDefinitions());
        deleteArray(getJobConfigs());
        deleteArray(getCodestationProjects());

        super.delete();
    }

    /**
     * Updates the name of the resource for this folder.
     */
    private void updateResourceName() {
        try {
            // When no resource exists yet, as before the first store, there is nothing to rename.
            Resource resource = ResourceFactory.getInstance().restoreForPersistent(this);
            if (resource != null) {
                resource.setName(this.name);
                resource.store();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
