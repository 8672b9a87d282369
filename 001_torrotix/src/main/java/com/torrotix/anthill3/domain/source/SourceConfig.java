package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectComponent;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;

import java.util.Arrays;

/**
 * A source config is the configuration used when retrieving source code to the workspace.
 */
public abstract class SourceConfig<R extends Repository>
        extends AbstractPersistent
        implements ProjectComponent {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final long serialVersionUID = -8936536049637310143L;
    
    /**
     * Null-tolerant shallow copy, so callers never share the internal exclude arrays.
     */
    private static String[] clone(String[] array) {
        return array == null ? null : array.clone();
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /** 
     * Human readable name for this configuration.
     */
    @XMLBasicElement(name="name")
    private String name = null;

    /** 
     * Descriptive text.
     */
    @XMLBasicElement(name="description")
    private String description = null;

    /** 
     * User IDs to be excluded. 
     */
    @XMLNestedCollectionElement(
            name = "user-exclude-list",
            nestedName = "user-filter",
            collectionType = String[].class,
            itemType = String.class
    )
    private String[] userExcludeArray = null;

    /** 
     * File patterns to be excluded. 
     */
    @XMLNestedCollectionElement(
            name = "file-exclude-list",
            nestedName = "file-filter",
            collectionType = String[].class,
            itemType = String.class
    )
    private String[] filepathExcludeArray = null;

    /** The owning project. */
    private transient Project project = null;

    /**
     * The persisted reference to the project. The transient project field only caches its
     * dereferenced value.
     */
    protected Handle projectHandle = null;
    
    /** The source's repository. */
    private transient R repository = null;

    /**
     * The persisted reference to the repository. The transient repository field is filled on the
     * first getRepository call.
     */
    Handle repositoryHandle = null;
    
    @XMLBasicElement(name="ignoringRepositoryTrigger")
    private boolean ignoringRepositoryTrigger;

    /**
     * Main constructor.
     * 
     * @param project the owning project
     * @param name the name of this source config
     */
    public SourceConfig(Project project, String name) {
        // Marks the instance as new before any field is set.
        this(true);
        
        // setProject also sets the project's source config type to this subclass.
        setProject(project);
        setName(name);
    }


    /**
     * Default constructor.
     */
    public SourceConfig() {
        this(true);
    }

    /**
     * Passes isNew through to AbstractPersistent. Both public constructors pass true.
     */
    protected SourceConfig(boolean isNew) {
        super(isNew);
    }


    /** 
     * Accessor for the name.
     */
    @Override
    public String getName() {
        return name;
    }


    /** 
     * Mutator for the name.
     * @param name
     */
    public void setName(String name) {
        // Only an actual change marks the object dirty. Setting the same value again does nothing.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            
            this.name = name;
        }
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            
            this.description = description;
        }
    }


    public boolean isIgnoringRepositoryTrigger() {
        return ignoringRepositoryTrigger;
    }
    
    
    public void setIgnoringRepositoryTrigger(boolean ignoringRepositoryTrigger) {
        if (this.ignoringRepositoryTrigger != ignoringRepositoryTrigger) {
            setDirty();
            
            this.ignoringRepositoryTrigger = ignoringRepositoryTrigger;
        }
    }


    /**
     * Dereferences the handle once and caches the result. With no handle, this returns null.
     */
    public Project getProject() {
        if (project == null && projectHandle != null) {
            project = (Project) projectHandle.dereference();
        }
        
        return project;
    }


    /**
     * Mutator for the project. 
     * @param project
     */
    public void setProject(Project project) {
        // Handles are compared, not objects. Passing another instance of the same stored project
        // counts as no change, so the cached project and the project's type are left as they are.
        Handle projectHandle = Handle.valueOf(project);
        
        if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
            setDirty();
            
            this.project = project;
            this.projectHandle = projectHandle;
            
            // Keeps the project's recorded source config type in line with this concrete subclass.
            project.setSourceConfigType(getSourceConfigType());
        }
    }


    protected Handle getProjectHandle() {
        return projectHandle;
    }
    

    /** 
     * Mutator for the source-config's source repository.
     * @param repository
     */
    public void setRepository(R repository) {
        // Same handle comparison as setProject. An equal handle leaves both the cache and the
        // dirty state untouched.
        Handle repositoryHandle = Handle.valueOf(repository);
        
        if (!ObjectUtil.isEqual(this.repositoryHandle, repositoryHandle)) {
            setDirty();
            
            this.repository = repository;
            this.repositoryHandle = repositoryHandle;
        }
    }

    
    /** 
     * Accessor for the source-config's source repository.
     */
    public R getRepository() {
        if (repository == null && repositoryHandle != null) {
            repository = (R) repositoryHandle.dereference();
        }
        
        return repository;
    }
    
    
    /** 
     * Accessor for the source-config's source repository name.
     */
    public String getRepositoryName() {
        NamedHandle namedHandle = getRepositoryNamedHandle();
        if (namedHandle != null) {
            return namedHandle.getName();
        }
        return null;
    }

    /**
     * Prefers the loaded repository. Otherwise asks the handle for its name, so no dereference is
     * done here.
     */
    public NamedHandle getRepositoryNamedHandle() {
        if (repository != null) {
            return new NamedHandle(repository);
        }
        if (repositoryHandle != null) {
            return repositoryHandle.getNamedHandle();
        }
        return null;
    }

    
    /** 
     * Accessor for the string array of user ID's to be excluded.
     */
    public String[] getUserExcludeArray() {
        return clone(userExcludeArray);
    }


    /** 
     * Accessor for the user ID's to be excluded as a single string
     * that is the user ID's with line feeds added.
     * @return the user exclude string
     */
    public String getUserExcludeString() {
        // Every entry is followed by a line feed, the last one included. For example, {"a","b"}
        // gives "a\nb\n". A null or empty array gives "", and a null entry appends "null\n".
        StringBuilder result = new StringBuilder();
        
        if (userExcludeArray != null) {
            for (String element : userExcludeArray) {
                result.append(element + '\n');
            }
        }
        
        return result.toString();
    }


    /** 
     * Mutator for the user ID's to be excluded.
     * @param userExcludeArray
     */
    public void setUserExcludeArray(String[] userExcludeArray) {
        // Clones before comparing and storing, so later edits to the caller's array cannot change
        // this config. A null array and an empty array differ, so switching between them marks the
        // object dirty.
        String[] clonedUserExcludeArray = clone(userExcludeArray);
        
        if (Arrays.deepEquals(
                this.userExcludeArray, clonedUserExcludeArray) == false) {
            
            setDirty();
            
            this.userExcludeArray = clonedUserExcludeArray;
        }
    }
    

    /** 
     * Accessor for the string array of file paths to be excluded.
     */
    public String[] getFilepathExcludeArray() {
        return clone(filepathExcludeArray);
    }


    /** 
     * Mutator for the project paths to be excluded.
     * @param filepathExcludeArray
     */
    public void setFilepathExcludeArray(String[] filepathExcludeArray) {
        String[] clonedFilepathExcludeArray = clone(filepathExcludeArray);
        
        if (Arrays.deepEquals(
                this.filepathExcludeArray, clonedFilepathExcludeArray) == false) {
            
            setDirty();
            
            this.filepathExcludeArray = clonedFilepathExcludeArray;
        }
    }
    

    /** 
     * Accessor for the project paths to be excluded as a single string
     * that is the project paths with line feeds added.
     * @return the filepath exclude string
     */
    public String getFilepathExcludeString() {
        StringBuilder result = new StringBuilder();
        
        if (filepathExcludeArray != null) {
            for (String element : filepathExcludeArray) {
                result.append(element + '\n');
            }
        }
        
        return result.toString();
    }

    public Handle getRepositoryHandle() {
        return repositoryHandle;
    }


    /**
     * Replaces only the handle. It neither marks the object dirty nor touches the cached
     * repository.
     */
    protected void setRepositoryHandle(Handle repositoryHandle) {
        this.repositoryHandle = repositoryHandle;
    }


    /**
     * @return The SourceConfig class that this PersistentType implements.
     */
    public abstract Class<? extends SourceConfig<?>> getSourceConfigType();

    
    /**
     * Makes an ExactCopy of the persistent.
     * @return the duplicate
     */
    public abstract SourceConfig duplicate();


    /**
     * Called for duplicate operations. This method will copy attributes common to all source configs.
     */
    protected void copyCommonAttributes(SourceConfig target) {
        // The cached project and repository are cleared so the copy re-dereferences them from the
        // shared handles. The arrays are cloned so the two configs never share them.
        target.name = name;
        target.description = description;
        target.ignoringRepositoryTrigger = ignoringRepositoryTrigger;
        target.userExcludeArray = clone(userExcludeArray);
        target.filepathExcludeArray = clone(filepathExcludeArray);
        target.project = null;
        target.projectHandle = projectHandle;
        target.repository = null;
        target.repositoryHandle = repositoryHandle;

        // Marks the copy dirty so that it will be stored.
        target.setDirty();
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getMaterializedReferenceArray()
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // Reports only the project and repository that are already loaded. References held only as
        // handles are left out.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(project);
        helper.addIfNotNull(repository);

        return helper.getArray();
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#store()
     */
    @Override
    public void store() {
        super.store();
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() {
        // Build profiles are detached and stored before super.delete, so no profile still points
        // at this config once it is gone. A persistence failure becomes UnableToDeleteException,
        // and the config is then not deleted.
        try {
            // dissociate build profiles with this source config
            BuildProfile[] buildProfiles = BuildProfileFactory.getInstance().restoreAllForSourceConfig(this);
            for (int i = 0; buildProfiles != null && i < buildProfiles.length; i++) {
                buildProfiles[i].setSourceConfig(null);
                buildProfiles[i].store();
            }
        }
        catch (PersistenceException e) {
            throw new UnableToDeleteException(e.getMessage(), e);
        }
        
        super.delete();
    }
}
