/*
 * Abstract persistent base for a project's stamping strategies, holding a name, a description, the
 * owning project and an optional template. The project and template are each kept twice: as a
 * Handle, which is the persisted reference, and as a cached object that is resolved from the
 * handle when first needed. postStore and postRestore drop the cached project so that the next
 * getProject call reads it again from its handle. Subclasses implement duplicate and call
 * copyCommonAttributes to copy the shared fields onto the new instance.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectComponent;
import com.torrotix.anthill3.domain.workflow.Workflow;

public abstract class StampingStrategy
extends AbstractPersistent
implements LifecycleStoreRestore, ProjectComponent {
    private static final long serialVersionUID = 5618027409096745491L;

    //  The name of this resource.
    protected String name = null;
    
    //  The optional description of this resource.
    protected String description = null;
    
	/**
	 * Transient cache of the owning project, so it is not serialized; getProject rebuilds it from
	 * projectHandle.
	 */
	private transient Project project;
	
    /**
     * Persisted reference to the project, replaced by every setProject call.
     */
    protected Handle projectHandle;
    
    /**
     * Transient cache of the template; subclasses such as the pickle strategy resolve it from
     * templateHandle when first needed.
     */
    protected transient StampingStrategyTemplate template = null;
    protected Handle templateHandle = null;
    
    /**
     * Constructor
     * @param inProject 
     * @param inName 
     */
    public StampingStrategy(Project inProject, String inName) {
        // Delegates to this(), which passes true to the base constructor, before the project and
        // name are set; both setters also mark the object dirty.
        this();
        setProject(inProject);
        setName(inName);
    }
    
    /**
     * Constructor
     * @param inIsNew 
     */
    public StampingStrategy(boolean inIsNew) {
        super(inIsNew);
    }
    
    /**
     * Constructor
     */
    public StampingStrategy() {
        this(true);
    }
    
    
    // *************************************************************************
    // * Object accessors
    // ************************************************************************* 
    public void setName(String inName) {
    	setDirty();
        name = inName;
    }
    
    public String getName() {
        return name;
    }
    
    public void setDescription(String inDescription) {
    	setDirty();
        description = inDescription;
    }
    
    public String getDescription() {
        return description;
    }

    public Project getProject() {
        // Lazy lookup: the handle is dereferenced only while the cache is empty, so a cached
        // project stays in use until postStore or postRestore clears it.
        if (project == null && projectHandle != null) {
            project = (Project)projectHandle.dereference();
        }
        
        return project;
    }
    
    public void setProject(Project inProject) {
    	setDirty();
    	// The handle and the cache are replaced together, so both always name the same project
    	// after this call.
    	projectHandle = new Handle(inProject);
        project = inProject;
    }
    
    // *************************************************************************
    // * Persistent methods
    // ************************************************************************* 
    @Override
    public void delete()
        throws UnableToDeleteException {
        try {
            StringBuffer sb = new StringBuffer(64);
            
            if (getProject() != null) {
                
                Workflow[] workflows = getProject().getWorkflowArray();
                
                for (Workflow workflow : workflows) {
                    if (!workflow.isDeleted()) {
                        workflow.getBuildProfile();
                    }
                }
            }
                    
            if (sb.length() > 0) {
                sb.insert(0, "in use by workflows - "); //$NON-NLS-1$
                throw new UnableToDeleteException(sb.toString());
            }
        }
        catch (@SuppressWarnings("unused") PersistenceRuntimeException e) {
        }
        

        // A PersistenceRuntimeException raised while reading the project's workflows is caught
        // above, so the base delete still runs in that case.
        super.delete();
    }
    
    // *************************************************************************
    // *  LifecycleStoreRestore methods 
    // *************************************************************************
    public void preStore() {
    }
    
    /**
     * Clear the cached project; it is dereferenced again on demand.
     */
    public void postRestore() {
        project = null;
    }
    
    /**
     * Remove references.
     */
    public void postStore() {
        // Clearing the cache after a store means the next getProject call dereferences
        // projectHandle again.
        project = null;
    }
    
    // *************************************************************************
    // * Other methods
    // ************************************************************************* 
    abstract public StampingStrategy duplicate();

    protected void copyCommonAttributes(StampingStrategy dupe) {
        dupe.setName(getName());
        dupe.setDescription(getDescription());
        // The copy shares the template handle but gets no cached template, so it resolves its own.
        // The project is not copied here, so a caller must set it on the duplicate.
        dupe.template = null;
        dupe.templateHandle = this.templateHandle;
    }
}
