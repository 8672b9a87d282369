package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.profile.DependencyFactory;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * This is the Codestation specific definition of a Project.
 * Direct uses of this class should be avoided, use
 * CodestationCompatableProject interface instead.
 *
 */
public class CodestationProject extends AbstractPersistent
        implements CodestationCompatableProject, WithAnthillDependencies, 
                   LifecycleStoreRestore, LifecycleDelete, WithLifeCycleModel {
    
    /**
     * Serialization Id
     */
    private static final long serialVersionUID = 6879665222062226704L;

    /**
     * The name of the project.
     */
    private String name = null;

    /**
     * The description of the project
     */
    private String description = null;

    /**
     * The boolean value to avoid duplicate resource creation.
     */
    private boolean isStored = false;
    
    /**
     * The folder that contains this project
     */
    private transient Folder folder;
    
    /**
     * The handle of the folder that contains this project
     */
    protected Handle folderHandle;
    
    private transient LifeCycleModel lifeCycleModel = null;

    protected Handle lifeCycleModelHandle = null;
    
    /**
     * A collection for user-defined project properties
     */
    protected PersistentList<Property> properties = new PersistentArrayList<Property>();

    /**
     * @param isNew boolean flag
     */
    protected CodestationProject(boolean isNew) {
        super(isNew);
    }

    /**
     * @param folder Folder to create project in
     */
    public CodestationProject(Folder folder) {
        super();
        
        // A folder is required. setFolder enforces non-null and the write permission.
        setFolder(folder);
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#setName(java.lang.String)
     */
    public void setName(String name) {
        // Null, empty and whitespace-only names are rejected. The stored name is trimmed, so "
        // App " becomes "App".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        String trimmedName = name.trim();
        
        // Setting the same trimmed name is a no-op: nothing is marked dirty and no resource is
        // touched.
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
            // Keeps the security resource's name in step with the project. This stores the
            // resource at once and turns persistence failures into runtime exceptions.
            updateResourceName();
        }
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getName()
     */
    public String getName() {
        return name;
    }
    
    /**
     * @see com.torrotix.codestation2.domain.project.CodestationProject#setDescription(java.lang.String)
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationProject#getDescription()
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * @return The folder that this project is in
     */
    public Folder getFolder() {
        if (folder == null && folderHandle != null) {
            folder = (Folder) folderHandle.dereference();
        }
        return folder;
    }
    
    /**
     * @param folder The Folder to put this project in 
     */
    public void setFolder(Folder folder) {
        if (folder == null) {
            throw new IllegalArgumentException("Project must have a Folder");
        }
        
        // Write permission on the target folder is checked before any state changes, so a refusal
        // leaves the project as it was.
        Folder.assertWrite(folder);

        setDirty();        
        this.folder = folder;
        // The handle is kept because the folder field is transient. getFolder resolves it again
        // after deserialization.
        folderHandle = Handle.valueOf(folder);
    }
    
    /**
     * @param property to add
     */
    public synchronized void addProperty(Property property) {

        // A property needs a name that is not blank.
        if (property.getName() == null || property.getName().trim().length() == 0) {
            throw new IllegalArgumentException(
                    "A ProjectProperty without a name can not be added.");
        }
        
        // Adding the same property again does nothing. A different property with an existing name
        // is rejected.
        if (!properties.contains(property)) {
            if (getProperty(property.getName()) != null) {
                throw new IllegalArgumentException(
                        "A property with that name already exists in this project.");
            }
            setDirty();
            // The owner is set before the property joins the list.
            property.setOwner(this);
            properties.add(property);
            // The list is re-sorted on every add, so getPropertyArray and getProperties follow
            // Property's natural order.
            Collections.sort(properties);
        }
    }

    /**
     * @param property to remove
     */
    public synchronized void removeProperty(Property property) {
        // Matching is by name, not by instance, and only the first match is removed. If no
        // property matches, nothing changes and the project is not marked dirty.
        for (int i = 0; i < properties.size(); i++) {
            Property prop = properties.get(i);
            if (property.getName().equals(prop.getName())) {
                setDirty();
                properties.remove(i);
                break;
            }
        }

    }

    /**
     * 
     * @param name to look for
     * @return the value of the property if it exists. null if not
     */
    public synchronized String getPropertyValue(String name) {
        String result = null;

        Property property = getProperty(name);
        if (property != null) {
            result = property.getValue();
        }
        return result;
    }

    /**
     * @param name to look for
     * @return the Property with that name
     */
    public synchronized Property getProperty(String name) {
        Property[] propertyArray = getPropertyArray();
        Property result = null;

        for (Property element : propertyArray) {
            // The lookup is case-sensitive and name must be non-null. It iterates over a copy, not
            // the live list.
            if (name.equals(element.getName())) {
                result = element;
                break;
            }
        }
        return result;
    }

    /**
     * @return an unmodifiableCollection of the Properties
     */
    public synchronized Collection<Property> getProperties() {
        // Read-only view backed by the live list, so later adds and removes show through it.
        return Collections.unmodifiableCollection(properties);
    }

    /**
     * @return an array of the Project Properties
     */
    public synchronized Property[] getPropertyArray() {
        // Returns a snapshot copy. Changing the array does not affect the project.
        Property[] result = new Property[properties.size()];
        properties.toArray(result);
        return result;
    }
    
    /**
     * @return true if the project properties look like maven properties
     */
    public boolean hasMavenProperties() {
        Property groupId = getProperty("maven.groupId");
        Property artifactId = getProperty("maven.artifactId");
        
        // A property that is present but has an empty value does not count. Both values must be
        // non-empty.
        boolean hasGroupId = (groupId != null) && StringUtils.isNotEmpty(groupId.getValue());
        boolean hasArtifactId = (artifactId != null) && StringUtils.isNotEmpty(artifactId.getValue());

        boolean isMaven = hasGroupId && hasArtifactId;

        return isMaven;
    }
    
    /**
     * @see com.torrotix.codestation2.domain.project.WithLifeCycleModel#getLifeCycleModel()
     */
    public LifeCycleModel getLifeCycleModel() {
        // Lazy resolution from the handle, the same way as getFolder.
        if (lifeCycleModel == null && lifeCycleModelHandle != null) {
            lifeCycleModel = (LifeCycleModel) lifeCycleModelHandle.dereference();
        }
        return lifeCycleModel;
    }
    
    /**
     * @see com.torrotix.codestation2.domain.project.WithLifeCycleModel#setLifeCycleModel(com.torrotix.anthill3.domain.lifecycle.LifeCycleModel)
     */
    public void setLifeCycleModel(LifeCycleModel lifeCycleModel) {
        // Null clears the model. The project is marked dirty only if a model was set before.
        if (lifeCycleModel == null) {
            if (lifeCycleModelHandle != null) {
                setDirty();
                this.lifeCycleModel = null;
                this.lifeCycleModelHandle = null;
            }
        }
        else {
            Handle lifeCycleModelHandle = Handle.valueOf(lifeCycleModel);
            // Comparison uses handles, not object identity, so re-setting the current model leaves
            // the project clean.
            if (!lifeCycleModelHandle.equals(this.lifeCycleModelHandle)) {
                setDirty();
                this.lifeCycleModel = lifeCycleModel;
                this.lifeCycleModelHandle = lifeCycleModelHandle;
            }
        }
    }
    
	/**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getStatusGroup()
     */
    public StatusGroup getStatusGroup() {
        LifeCycleModel lcm = getLifeCycleModel();
        if (lcm != null) {
            return lcm.getStatusGroup();
        }
        else {
            return null;
        }
    }

    /**
     * @return the artifact set group of the lifecycle model, or null if there is none
     */
    public ArtifactSetGroup getArtifactSetGroup() {
        LifeCycleModel lcm = getLifeCycleModel();
        if (lcm != null) {
            return lcm.getArtifactSetGroup();
        }
        else {
            return null;
        }
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getArtifactSetArray()
     */
    public CodestationCompatableArtifactSet[] getArtifactSetArray() {
        return (getArtifactSetGroup() == null) ? new CodestationCompatableArtifactSet[0]
            : getArtifactSetGroup().getArtifactSetArray();
    }

	/**
	 * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getArtifactSet(java.lang.Long)
	 */
	public CodestationCompatableArtifactSet getArtifactSet(Long id) {
		return getArtifactSetGroup() == null ? null : getArtifactSetGroup().getArtifactSet(id);
	}
	
	/**
	 * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getArtifactSet(java.lang.String)
	 */
	public CodestationCompatableArtifactSet getArtifactSet(String name) {
		return getArtifactSetGroup() == null ? null : getArtifactSetGroup().getArtifactSet(name);
	}	
	
    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getDependencyArray()
     */
    public Dependency[] getDependencyArray() {
        // Codestation projects have no dependencies of their own. This always returns an empty
        // array, and the conflict strategy is always FAIL.
        return new Dependency[0];
    }

    /**
     * @see com.torrotix.codestation2.domain.project.CodestationCompatableProject#getDependencyConflictStrategy()
     */
    public BuildProfile.ConflictStratEnum getDependencyConflictStrategy() {
        return BuildProfile.ConflictStratEnum.FAIL;
    }

    /**
     * @see com.torrotix.persistence.Persistent#store()
     */
    public void store() {
        super.store();
        
        // The security resource is created only on the first store of a new project. isStored
        // stops repeat store calls from creating duplicates. This runs after super.store(), so
        // Handle.valueOf(this) is taken from the stored project.
        if (isStored == false && isNew()) {
            isStored = true;
            try {
                ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_CODESTATON);
                Resource resource = new Resource(true, getName(), resourceType, Handle.valueOf(this));
                resource.store();
            }
            catch (PersistenceException e) {
                // The checked exception is wrapped so that store() declares no throws clause.
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() 
    throws UnableToDeleteException {
        try {
            /* Check that we have the permissions to delete the project.  The Authority 
             * that we use only raises exceptions if the user does not have the permission.
             * If the user does have the permission, an exception should never be thrown.
             * Getting the permission indirectly this way has the benefit of not having
             * any error handling.     
             */
            try {
                // The permission check runs first, so nothing is deleted when write access is
                // missing.
                Authority.getInstance().assertPermission(this, "write");
            } 
            catch (AuthorizationRuntimeException e) {
                throw new UnableToDeleteException("Can not delete CodestationProject - " + e.getMessage(), e);
            }

            // check and see if it's a dependency for other projects. Bail if it is.
            Dependency[] dependencies =
               DependencyFactory.getInstance().restoreDependentsForCodestationProject(this);

            // Any dependent configuration blocks deletion of the project and of its build lives,
            // so this check runs before any build life is deleted.
            if (dependencies.length > 0) {
                throw new UnableToDeleteException(
                    "The project could not be deleted.  It is configured as a dependency of "
                    + "one or more projects.");
            }

            // Then delete all the build lifes for this project
            CodestationBuildLife[] lifes =
                CodestationBuildLifeFactory.getInstance().restoreAllForProject(this);


            // Build lives are deleted one at a time. The first failure stops the loop and is
            // rethrown with its cause.
            for (CodestationBuildLife life : lifes) {
                try {
                    life.delete();
                }
                catch (UnableToDeleteException e) {
                    throw new UnableToDeleteException("The project could not be deleted "
                        + "because one or more of its buidlifes could not be deleted: "
                        + e.getMessage(), e);
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "An Unexpected Error occured when checking "
                    + "for the existence of buildlifes for this project");
        }
        
        // Finally, delete this project.
        super.delete();
    }
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(CodestationCompatableProject o) {
        // Case-insensitive ordering by name. The name must already be set.
        int result = getName().compareToIgnoreCase(o.getName());
        return result;
    }

    /**
     * @return false
     */
    public boolean isAnthillProject() {
        return false;
    }
    
    /**
     * @return true
     */
    public boolean isCodestationProject() {
        return true;
    }
    
    /**
     * Set the correct name to the existing resource after the name is updated
     */
    private void updateResourceName() {
        try {
            // If no resource exists for this project yet, nothing is renamed.
            Resource resource = ResourceFactory.getInstance().restoreForPersistent(this);
            if (resource != null) {
                resource.setName(name);
                resource.store();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.persistence.PersistenceCycle#postRestore()
     */
    public void postRestore() {
        // NO OP
    }

    /**
     * @see com.torrotix.persistence.PersistenceCycle#postStore()
     */
    public void postStore() {
        // The index is updated only when the index service is enabled. postDelete removes the
        // entry under the same condition.
        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.indexCodestationProject(this);
        }
    }

    /**
     * @see com.torrotix.persistence.PersistenceCycle#preStore()
     */
    public void preStore() {
        // NO OP
    }

    /**
     * @see com.torrotix.persistence.PersistenceCycle#postDelete()
     */
    public void postDelete() {
        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.deleteCodestationProject(this);
        }
    }

    /**
     * @see com.torrotix.persistence.PersistenceCycle#preDelete()
     */
    public void preDelete() {
        // NO OP
    }
    
}
