package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Permission;
import com.torrotix.anthill3.domain.security.PermissionFactory;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.commons.dag.TableDisplayableGraph;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Definition of a workflow's jobs as a directed graph of WorkflowDefinitionJobConfig vertices. A
 * library definition lives in a folder and carries its own lifecycle model, source config type and
 * security resource. A non-library definition belongs to one Workflow and takes those from that
 * workflow's project.
 */
public class WorkflowDefinition extends AbstractPersistent {
    private static final long serialVersionUID = 2L;
    private static final Logger log = Logger.getLogger(WorkflowDefinition.class);

    /**
     * Returns true for null or unsaved definitions, so building a new object never needs a
     * permission. A library is checked against itself; any other definition is checked against its
     * owning project. A PersistenceException is rethrown unchecked.
     */
    static boolean hasWritePermission(WorkflowDefinition workflowDef) {
        if (workflowDef != null && !workflowDef.isNew()) {
            try {
                Persistent securitySource = workflowDef.isLibrary()
                        ?  workflowDef
                        :  workflowDef.getOwnerWorkflow().getProject();

                return Authority.getInstance().hasPermission(securitySource, "write");
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return true;
    }
    
    /**
     * A null argument never reaches getName here, because hasWritePermission returns true for
     * null.
     */
    static void assertWritePermission(WorkflowDefinition workflowDef) {
        if (!hasWritePermission(workflowDef)) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                    "write", workflowDef.getName());
        }
    }
    
    
    
    String name = null;
    String description = null;
    
    Class<? extends SourceConfig<?>> sourceConfigType = null;
    
    /**
     * Transient, so after deserialization only modelHandle survives; getLifeCycleModel
     * dereferences it again on first use. folder and folderHandle work the same way.
     */
    protected transient LifeCycleModel model = null;
    protected Handle modelHandle = null;

    protected transient Folder folder = null;
    protected Handle folderHandle = null;
    
    boolean isLibrary;

    protected Workflow workflow = null;
    protected Handle workflowHandle = null;
    
    List<String> propertyNameList = new ArrayList<String>();
    
    private Resource securityResource = null;

    /**
     * The graph of the Workflow Job Configs of this WorkflowDefinition. It is
     * restored lazily through WorkflowDefinitionFactory.
     */
    protected TableDisplayableGraph<WorkflowDefinitionJobConfig> workflowJobConfigGraph = null;
    
    /**
     * Constructor with folder.
     * 
     * @param folder the folder to create under.
     */
    public WorkflowDefinition(Folder folder) {
        // Creating a library definition needs write access to the target folder; the Workflow
        // constructor makes no such check.
        Folder.assertWrite(folder);

        this.isLibrary = true;
        this.folder = folder;
        this.folderHandle = new Handle(folder);
    }
    
    /**
     * Constructor with owning workflow.
     * 
     * @param workflow
     */
    public WorkflowDefinition(Workflow workflow) {
        this.isLibrary = false;
        this.workflow = workflow;
        this.workflowHandle = new Handle(workflow);
    }

    /**
     * Constructor for restore during Restable instantiation.
     * 
     * @param isNew
     */
    protected WorkflowDefinition(boolean isNew) {
        super(isNew);
    }
    
    public void setName(String name) {
        // Blank or null names are rejected. The trimmed value is stored and compared, so "  a "
        // and "a" count as the same name and cause no dirty mark.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();
        
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            // setDirty runs the write check before the field changes, so a denied caller leaves
            // the name untouched. The same holds for every setter here.
            setDirty();
            this.name = trimmedName;

            // The stored security resource is renamed and saved immediately, not at the next
            // store().
            updateResourceName();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    public String getDescription() {
        return description;
    }

    public LifeCycleModel getLifeCycleModel() {
        final LifeCycleModel localModel;
        
        // A non-library definition always reports its project's model, so modelHandle is only read
        // for libraries.
        if (!isLibrary()) {
            localModel = getOwnerWorkflow().getProject().getLifeCycleModel();
        }
        else {
            if (model == null && modelHandle != null) {
                model = (LifeCycleModel) modelHandle.dereference();
            }
            localModel = model;
        }
        
        return localModel;
    }

    /**
     * @param model
     */
    public void setLifeCycleModel(LifeCycleModel model) {
        if (!isLibrary()) {
            throw new IllegalStateException(
                    "Can not set lifecycle of a non-library workflow.");
        }

        Handle localModelHandle = Handle.valueOf(model);
        
        // Handles are compared rather than instances, so passing a different in-memory copy of the
        // same stored model does not mark this dirty.
        if (!ObjectUtil.isEqual(modelHandle, localModelHandle)) {
            setDirty();
            this.model = model;
            this.modelHandle = localModelHandle;
        }
    }

    public Folder getFolder() {
        if (folder == null && folderHandle != null) {
            folder = (Folder) folderHandle.dereference();
        }
        
        return folder;
    }

    /**
     * @param folder
     */
    public void setFolder(Folder folder) {
        if (!isLibrary()) {
            throw new IllegalStateException(
                    "Can not set folder of a non-library workflow.");
        }

        Handle folderHandle = Handle.valueOf(folder);
        
        if (!ObjectUtil.isEqual(this.folderHandle, folderHandle)) {
            // Write access is checked only on the folder being moved into, and only when the
            // folder really changes.
            if (folder != null) {
                Folder.assertWrite(folder);
            }
            setDirty();
            this.folder = folder;
            this.folderHandle = folderHandle;
        }
    }
    
    public Class<? extends SourceConfig<?>> getSourceConfigType() {
        Class<? extends SourceConfig<?>> sourceConfigType = null;
        
        if (!isLibrary()) {
            sourceConfigType = getOwnerWorkflow().getProject().getSourceConfigType();
        }
        else {
            sourceConfigType = this.sourceConfigType;
        }
        
        return sourceConfigType;
    }
    
    public void resetSourceConfigType() {
        if (!isLibrary()) {
            // For a non-library definition, the local type can only be cleared while the project
            // has no source config type of its own.
            if (!ObjectUtil.isEqual(null, getOwnerWorkflow().getProject().getSourceConfigType())) {
                throw new IllegalStateException(
                "Can not reset source config type if associated " +
                "Project's source config type is set.");
            }
            
            if (!ObjectUtil.isEqual(this.sourceConfigType, null)) {
                setDirty();
                this.sourceConfigType = null;
            }
        }
        else { // is library
            if (!ObjectUtil.isEqual(this.sourceConfigType, null)) {
                setDirty();
                this.sourceConfigType = null;
            }
        }
    }
    
    public void setSourceConfigType(Class<? extends SourceConfig<?>> sourceConfigClass) {
        // A non-library definition accepts only the type its project already reports; any other
        // value throws. An equal value is stored on the local field, though getSourceConfigType
        // keeps reading the project for non-library definitions.
        if (!isLibrary() && !ObjectUtils.equals(getSourceConfigType(), sourceConfigClass)) {
            throw new IllegalStateException(
                    "Can not set source config type of a non-library workflow.");
        }
        
        if (!ObjectUtil.isEqual(this.sourceConfigType, sourceConfigClass)) {
            setDirty();
            this.sourceConfigType = sourceConfigClass;
        }
    }
    
    /**
     * Short class name for display, or "None" when no type is set. For example
     * "pkg.sub.MySourceConfig" becomes "MySourceConfig".
     */
    public String getSourceConfigTypeDisplayName() {
        String displayName = "None";
        Class<? extends SourceConfig<?>> sourceConfigType = this.getSourceConfigType();
        
        if (sourceConfigType != null) {
            displayName = sourceConfigType.getName();
            int lastIndex = displayName.lastIndexOf(".");
            if (lastIndex > -1) {
                displayName = displayName.substring(lastIndex + 1);
            }
        }
    
        return displayName;
    }
    
    
    public boolean isLibrary() {
        return isLibrary;
    }
    
    protected Workflow getOwnerWorkflow() {
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        
        return workflow;
    }
    
    protected Handle getOwnerWorkflowHandle() {
        return workflowHandle;
    }

    /**
     * Returns a sorted copy, so callers cannot change the list. The list itself keeps insertion
     * order, and addPropertyName keeps it free of duplicates.
     */
    public String[] getPropertyNames() {
        String[] result = new String[propertyNameList.size()];
        propertyNameList.toArray(result);
        Arrays.sort(result);
        return result;
    }

    /**
     * 
     * @param propertyName
     */
    public boolean hasPropertyName(String propertyName) {
        return propertyNameList.contains(propertyName);
    }

    /**
     * 
     * @param propertyName
     */
    public void addPropertyName(String propertyName) {
        if (!propertyNameList.contains(propertyName)) {
            setDirty();
            propertyNameList.add(propertyName);
        }
    }

    /**
     * 
     * @param propertyName
     */
    public boolean removePropertyName(String propertyName) {
        boolean hasRemovedProperty = propertyNameList.remove(propertyName);
        if (hasRemovedProperty) {
            setDirty();
        }
        return hasRemovedProperty;
    }


    /**
     * Initializes the workflowJobConfigGraph if needed.
     */
    private synchronized void initWorkflowJobConfigGraph() {
        if (workflowJobConfigGraph == null) {
            try {
                workflowJobConfigGraph = WorkflowDefinitionFactory.getInstance()
                        .lazyRestoreWorkflowDefinitionJobConfigGraph(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    public TableDisplayableGraph<WorkflowDefinitionJobConfig> getWorkflowJobConfigGraph() {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph;
    }
    
    public WorkflowDefinitionJobConfig[] getWorkflowJobConfigArray() {
        initWorkflowJobConfigGraph();
        
        // Copies the untyped data array into a typed array of the same length.
        return Arrays.asList(workflowJobConfigGraph.getDataArray()).toArray(new WorkflowDefinitionJobConfig[0]);
    }

    /**
     * This is a very crude test to see if the WorkflowDefinition contains a JobConfig matching the one provided.
     * It does not check READ permission on the JobConfig.
     */
    public boolean containsJob(JobConfig jobConfig) {
        boolean result = false;
        
        initWorkflowJobConfigGraph();
        WorkflowDefinitionJobConfig[] workflowJobConfigArray = getWorkflowJobConfigArray();
        for (WorkflowDefinitionJobConfig workflowJobConfig : workflowJobConfigArray) {
            // compares the JobConfig ids rather than the instances
            if (ObjectUtils.equals(workflowJobConfig.getJobConfig().getId(), jobConfig.getId())) {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * Adds the Workflow Job Config as a new root vertex of the graph.
     * 
     * @param workflowJobConfig
     */
    public void addRootWorkflowJob(WorkflowDefinitionJobConfig workflowJobConfig) {
        // Unlike addRootWorkflowDefinitionJobConfig, this requires read access to the referenced
        // JobConfig.
        JobConfig.assertRead(workflowJobConfig.getJobConfig());
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.createVertex(workflowJobConfig);
    }
    
    /**
     * 
     * @param workflowJobConfig
     */
    public void addRootWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowJobConfig) {
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.createVertex(workflowJobConfig);
    }

    /**
     * Creates a new Vertex before all the other Vertices in the graph.
     * 
     * @param workflowJobConfig
     */
    public void insertRootWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowJobConfig) {
        // The source vertices are read before the new vertex is created. Read afterwards, the new
        // arc-less vertex would be among them and get an arc to itself.
        initWorkflowJobConfigGraph();
        // Gets the current source Vertices.
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = workflowJobConfigGraph
                .getSourceVertexArray();
        // Creates the new Vertex and adds it to the graph.
        Vertex<WorkflowDefinitionJobConfig> rootVertex = workflowJobConfigGraph.createVertex(workflowJobConfig);
        // Goes through the old source Vertices and adds an Arc from the
        // new root Vertex to them.
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.addArc(rootVertex, element);
        }
    }


    /**
     * This does the opposite of what insertRootWorkflowDefinitionJobConfig() does. The provided Workflow
     * Job Config will be added as a sink node in the graph with parent nodess
     * will be all the graph's current sink nodes.
     * 
     * @param workflowJobConfig
     *            the Workflow Job Config to add to the graph
     */
    public void insertEndWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowJobConfig) {
        // The sinks are captured before creating the end vertex for the same reason: the new
        // vertex has no arcs and would otherwise count as a sink.
        initWorkflowJobConfigGraph();
        // Gets the current sink Vertices.
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = workflowJobConfigGraph
                .getSinkVertexArray();
        // Creates the new Vertex and adds it to the graph.
        Vertex<WorkflowDefinitionJobConfig> endVertex = workflowJobConfigGraph
                .createVertex(workflowJobConfig);
        // Goes through the old sink Vertices and adds an Arc from them to the
        // new end Vertex.
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.addArc(element, endVertex);
        }
    }

    /**
     * Removes the Vertex associated with the given Workflow Job Config.
     * 
     * @param workflowJobConfig
     *            the Workflow Job Config to remove from the graph
     */
    public void removeWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowJobConfig) {
        initWorkflowJobConfigGraph();
        // Removes the Workflow Job Config Vertex without cascading to its children
        workflowJobConfigGraph.removeVertex(workflowJobConfig, false);
    }




    /**
     * Adds a Workflow Job Config to the graph as a child of the provided
     * Workflow Job Config vertex.
     * 
     * @param workflowJobConfig the Workflow Job Config to add
     * @param parentWorkflowJobConfig the parent Workflow Job Config
     */
    public void insertWorkflowDefinitionJobConfigAfter(WorkflowDefinitionJobConfig workflowJobConfig,
            WorkflowDefinitionJobConfig parentWorkflowJobConfig) {
        // Moves the parent's children under the new vertex. For example, P with children A and B
        // becomes P -> X, X -> A, X -> B. The child array is a snapshot taken before any arc
        // changes, so removing arcs in the loop is safe.
        initWorkflowJobConfigGraph();
        // Creates the new Vertex and adds it to the graph
        Vertex<WorkflowDefinitionJobConfig> vertex = workflowJobConfigGraph
                .createVertex(workflowJobConfig);
        // Creates a lookup to the parent Vertex.
        Vertex<WorkflowDefinitionJobConfig> parentVertex = workflowJobConfigGraph
                .getVertex(parentWorkflowJobConfig);
        // Builds a list of the parent's current child Vertex objects.
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = parentVertex
                .getOutgoingArcsVertexArray();
        // Goes through the list of child Vertices and detaches them from parent Vertex.
        // Reattaches them to the new Vertex.
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.removeArc(parentVertex, element);
            workflowJobConfigGraph.addArc(vertex, element);
        }

        // Add a new Arc from the parent Vertex to the new Vertex
        workflowJobConfigGraph.addArc(parentVertex, vertex);
    }

    /**
     * Adds a Workflow Job Config to the graph as a parent of the provided
     * Workflow Job Config Vertex.
     * 
     * @param workflowJobConfig 
     *            the Workflow Job Config to add
     * @param targetJob
     *            the Job to insert before
     */
    public void insertWorkflowDefinitionJobConfigBefore(WorkflowDefinitionJobConfig workflowJobConfig,
            WorkflowDefinitionJobConfig targetJob) {
        // Mirror of insertWorkflowDefinitionJobConfigAfter. T with parents P1 and P2 becomes P1 ->
        // X, P2 -> X, X -> T.
        initWorkflowJobConfigGraph();
        // Creates the new Vertex and adds it to the graph
        Vertex<WorkflowDefinitionJobConfig> vertex = workflowJobConfigGraph
                .createVertex(workflowJobConfig);
        // Creates a lookup to the target Vertex.
        Vertex<WorkflowDefinitionJobConfig> targetVertex = workflowJobConfigGraph
                .getVertex(targetJob);
        // Builds a list of the target's current parent Vertex objects.
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = targetVertex
                .getIncomingArcsVertexArray();
        // Goes through the list of parent Vertex objects and detaches them from
        // the target Vertex.
        // Reattaches them to the new Vertex.
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.removeArc(element, targetVertex);
            workflowJobConfigGraph.addArc(element, vertex);
        }
        // Add a new Arc from the new Vertex to the target Vertex
        workflowJobConfigGraph.addArc(vertex, targetVertex);
    }

    /**
     * Replaces the target Job with the new Job. The new Job will also have all
     * of the dependencies of the old Job.
     * 
     * @param targetJob
     *            the Job to be replaced
     * @param newJob
     *            the new Job to replace with
     */
    public void replaceJob(WorkflowDefinitionJobConfig targetJob, WorkflowDefinitionJobConfig newJob) {
        
        // Split the new workflow job into the current graph
        this.splitWorkflowDefinitionJobConfig(newJob, targetJob);

        // Removes the old workflow job from the graph
        this.removeWorkflowDefinitionJobConfig(targetJob);
    }
    
    
    /**
     * Adds a new Workflow Job Config to the graph with the same parents and
     * children as the split Workflow Job Config. The split Workflow Job Config
     * is left in the graph.
     * 
     * @param newWorkflowJobConfig
     *            the new workflow job
     * @param splitWorkflowJobConfig
     *            the workflow job whose arcs are copied
     */
    public void splitWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig newWorkflowJobConfig,
            WorkflowDefinitionJobConfig splitWorkflowJobConfig) {
        // Graph edits alone do not mark this dirty, so the mark is set explicitly; it also runs
        // the write check.
        initWorkflowJobConfigGraph();
        // Mark dirty so the graph changes get stored.
        setDirty(true);
        // Create a new vertex which will take the place of the old vertex.
        Vertex<WorkflowDefinitionJobConfig> newVertex = workflowJobConfigGraph.createVertex(newWorkflowJobConfig);
        // Create a lookup for the old vertex
        Vertex<WorkflowDefinitionJobConfig> splitVertex = workflowJobConfigGraph.getVertex(splitWorkflowJobConfig);

        // copy out the children
        Vertex<WorkflowDefinitionJobConfig>[] outgoingArray = splitVertex.getOutgoingArcsVertexArray();
        // Both arc arrays are read from splitVertex, which this method never changes, so copying
        // children before parents gives the same result as the reverse order.
        for (Vertex<WorkflowDefinitionJobConfig> element : outgoingArray) {
            workflowJobConfigGraph.addArc(newVertex, element);
        }

        // copy out the parents
        Vertex<WorkflowDefinitionJobConfig>[] incomingArray = splitVertex.getIncomingArcsVertexArray();
        for (Vertex<WorkflowDefinitionJobConfig> element : incomingArray) {
            workflowJobConfigGraph.addArc(element, newVertex);
        }
    }

    /**
     * This duplicates the WorkflowDefinition object.  JobConfigs will not be
     * copied, only references to them.  But the graph will be dupe'd.  This 
     * method is only of use by the caller if this is a Library WorkflowDefinition.
     *
     * @see com.torrotix.anthill3.domain.persistent.Persistent#duplicate()
     */
    public WorkflowDefinition duplicate() {
        // Loads the graph before copying so the duplicate is built from the stored arcs, not a
        // null graph.
        initWorkflowJobConfigGraph();

        WorkflowDefinition dupe = null;
        if (this.isLibrary()) {
            // The library copy goes through the folder constructor, so it needs write access to
            // this folder. The setters below run the write check on the copy, which passes because
            // the copy is new.
            dupe = new WorkflowDefinition(this.getFolder());
            dupe.setLifeCycleModel(this.getLifeCycleModel());
            dupe.setSourceConfigType(this.getSourceConfigType());
        }
        else {
            dupe = new WorkflowDefinition(this.getOwnerWorkflow());
        }
        
        // Assigned directly rather than through setName, so no trimming, validation or resource
        // rename happens here.
        dupe.name = this.name;
        dupe.description = this.description;

        dupe.propertyNameList = new ArrayList<String>(this.propertyNameList);
        
        // The graph is duplicated, but its vertices still hold this definition's
        // WorkflowDefinitionJobConfig objects; the next call swaps them for copies owned by the
        // duplicate.
        dupe.workflowJobConfigGraph = this.workflowJobConfigGraph.duplicate();
        
        dupe.replaceJobConfigsForCopy(null, null);
        
        // If we are a library, copy our permissions onto the dupe's
        // security resource.
        if (this.isLibrary()) {
            try {
                // The name is set on the copy before this call. A freshly created resource for the
                // copy takes its name from getName(), so moving this block earlier would create it
                // with a null name.
                Resource resource = this.getSecurityResource();
                Resource newResource = dupe.getSecurityResource();
                
                Permission[] permissions = PermissionFactory.getInstance().restoreAllForResource(resource);
                for(Permission originalPermission : permissions) {
                    // Each action and role pair of the original is recreated on the copy's
                    // resource; the original permissions are left unchanged.
                    Permission permission = new Permission(newResource, originalPermission.getAction(), originalPermission.getRole());
                    newResource.addPermission(permission);
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
        
        return dupe;

    }
    
    
    public WorkflowDefinition duplicateForCopy(Workflow workflow) {
        return this.duplicateForCopy(workflow, new HashMap<Serializable, Serializable>());
    }
    
    /**
     * Duplicates this WorkflowDefinition to be used in a copied Workflow.
     * @param workflow the new Workflow which will use the duplicated WorkflowDefinition
     * @param updateReferenceMap a Map of resources that have already been updated
     * @return the copied WorkflowDefinition
     */
    public WorkflowDefinition duplicateForCopy(Workflow workflow, Map<Serializable, Serializable> updateReferenceMap) {
        initWorkflowJobConfigGraph();

        WorkflowDefinition dupe = new WorkflowDefinition(workflow);
        // This definition is recorded under both the object and its handle before any jobs are
        // copied. A recursive copy that reaches this definition again reuses the duplicate instead
        // of copying without end.
        updateReferenceMap.put(this, dupe);
        updateReferenceMap.put(Handle.valueOf(this), Handle.valueOf(dupe));
        
        // The new workflow points at the duplicate before the jobs are replaced.
        workflow.setWorkflowDefinition(dupe);

        dupe.name = this.name;
        dupe.description = this.description;
        
        dupe.propertyNameList = new ArrayList<String>(this.propertyNameList);
        
        dupe.workflowJobConfigGraph = this.workflowJobConfigGraph.duplicate();
        
        // Jobs from other projects are duplicated into this workflow's project; see
        // replaceJobConfigsForCopy.
        dupe.replaceJobConfigsForCopy(workflow.getProject(), updateReferenceMap);
        
        return dupe;
    }
    
    
    /**
     * Initializes the security resource for this WorkflowDefinition.
     */
    void initSecurityResource() {
        // Only library definitions have their own resource; for others this field stays null.
        if (this.securityResource == null && this.isLibrary()) {
            try {
                this.securityResource = ResourceFactory.getInstance().restoreForPersistent(this);
                
                // A resource is created only when none is stored and this definition is unsaved.
                // The resource type is restored by its fixed id.
                if (this.securityResource == null && this.isNew()) {
                    ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_LIBRARY_WORKFLOW);
                    this.securityResource = new Resource(true, this.getName(), resourceType, new Handle(this));
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    protected Resource getSecurityResource() {
        this.initSecurityResource();
        return this.securityResource;
    }
    
    
    @Override
    public void setDirty() {
        // Every change goes through here, so write permission is enforced before anything is
        // marked for saving.
        assertWritePermission(this);
        super.setDirty();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        assertWritePermission(this);
        
        // An unsaved definition is deleted without checking usage.
        if (this.isNew()) {
            super.delete();
        }
        else {
            try {
                if (this.isLibrary()) {
                    StringBuilder message = new StringBuilder();
                    String[] projectNames = WorkflowDefinitionFactory.getInstance()
                            .getProjectNamesUsingWorkflowDefinition(this);

                    // Lists at most ten project names, adding "..." if there are more. With 12
                    // projects the message names the first 10 and ends in "...". Only library
                    // definitions are checked; a non-library one is deleted directly.
                    if(projectNames.length > 0) {
                        message.append("in use by project(s) ");
                        int listLength = Math.min(projectNames.length, 10);
                        for(int i = 0; i < listLength; i++) {
                            if (i > 0) {
                                message.append(", ");
                            }
                            message.append(projectNames[i]);
                        }
                        
                        if (projectNames.length > 10) {
                            message.append("...");
                        }

                    }
                    
                    if (message.length() > 0) {
                        throw new UnableToDeleteException(message.toString());
                    }
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            
            super.delete();
        }
    }

    /**
     * Persist this object and its containers.
     * 
     * @see com.torrotix.anthill3.domain.persistent.Persistent#store()
     */
    @Override
    public void store() {
        // The folder and model are stored first so this definition's handles point at saved rows.
        if (folder != null && folder.isNew()) {
            folder.store();
        }
        
        if (model != null && model.isNew()) {
            model.store();
        }
        
        super.store();
        
        // The security resource is set up only while isNew() still reports true at this point.
        if (isNew()) {
            this.initSecurityResource();
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentsContainer#getMaterializedReferenceArray()
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        helper.addIfNotNull(this.workflow);
        
        helper.addIfNotNull(this.securityResource);
        
        // Only an already loaded graph adds its job configs. Listing the references never forces a
        // lazy restore.
        if (workflowJobConfigGraph != null) {
            helper.addIfNotNull(workflowJobConfigGraph.getDataSet());
        }
        
        return helper.getArray();
    }

    private void updateResourceName() {
        if (isLibrary() ) {
            try {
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

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getDataArray()
     */
    public Object[] getDataArray() {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getDataArray();
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#createVertex(java.lang.Object)
     */
    public Vertex<WorkflowDefinitionJobConfig> createVertex(WorkflowDefinitionJobConfig data) {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.createVertex(data);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#removeVertex(java.lang.Object, boolean)
     */
    public boolean removeVertex(WorkflowDefinitionJobConfig data, boolean cascade) {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.removeVertex(data, cascade);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#removeVertex(com.torrotix.commons.dag.Vertex, boolean)
     */
    public boolean removeVertex(Vertex<WorkflowDefinitionJobConfig> vertex, boolean cascade) {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.removeVertex(vertex, cascade);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getVertexArray()
     */
    public Vertex<WorkflowDefinitionJobConfig>[] getVertexArray() {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getVertexArray();
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getVertexDataArray()
     */
    public Object[] getVertexDataArray() {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getVertexDataArray();
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getSourceVertexArray()
     */
    public Vertex<WorkflowDefinitionJobConfig>[] getSourceVertexArray() {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getSourceVertexArray();
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getSinkVertexArray()
     */
    public Vertex<WorkflowDefinitionJobConfig>[] getSinkVertexArray() {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getSinkVertexArray();
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#addArc(java.lang.Object, java.lang.Object)
     */
    public void addArc(WorkflowDefinitionJobConfig fromData, WorkflowDefinitionJobConfig toData) {
        this.initWorkflowJobConfigGraph();
        workflowJobConfigGraph.addArc(fromData, toData);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#addArc(com.torrotix.commons.dag.Vertex, com.torrotix.commons.dag.Vertex)
     */
    public void addArc(Vertex<WorkflowDefinitionJobConfig> from, Vertex<WorkflowDefinitionJobConfig> to) {
        this.initWorkflowJobConfigGraph();
        workflowJobConfigGraph.addArc(from, to);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#removeArc(java.lang.Object, java.lang.Object)
     */
    public void removeArc(WorkflowDefinitionJobConfig fromData, WorkflowDefinitionJobConfig toData) {
        this.initWorkflowJobConfigGraph();
        workflowJobConfigGraph.removeArc(fromData, toData);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#removeArc(com.torrotix.commons.dag.Vertex, com.torrotix.commons.dag.Vertex)
     */
    public void removeArc(Vertex<WorkflowDefinitionJobConfig> from, Vertex<WorkflowDefinitionJobConfig> to) {
        this.initWorkflowJobConfigGraph();
        workflowJobConfigGraph.removeArc(from, to);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getVertex(java.lang.Object)
     */
    public Vertex<WorkflowDefinitionJobConfig> getVertex(WorkflowDefinitionJobConfig data) {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getVertex(data);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#contains(java.lang.Object)
     */
    public boolean contains(Object data) {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.contains(data);
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#calculateVertexSpacing()
     */
    public void calculateVertexSpacing() {
        this.initWorkflowJobConfigGraph();
        workflowJobConfigGraph.calculateVertexSpacing();
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getGraphHeight()
     */
    @Deprecated
    public int getGraphHeight() {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getGraphHeight();
    }

    /**
     * @see com.torrotix.commons.dag.TableDisplayableGraph#getGraphWidth()
     */
    @Deprecated
    public int getGraphWidth() {
        this.initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getGraphWidth();
    }


    /**
     * Gives this definition fresh WorkflowDefinitionJobConfig objects in place of the ones copied
     * in with the graph. Library JobConfigs are shared. A JobConfig from a project other than the
     * target is duplicated into the target once, then reused through the map. Same-project
     * JobConfigs are shared with a new wrapper.
     */
    void replaceJobConfigsForCopy(Project project, Map<Serializable, Serializable> updateReferenceMap) {
        // This array is a snapshot; replaceJob edits the graph while the loop runs, and the
        // snapshot keeps the iteration stable.
        WorkflowDefinitionJobConfig[] workflowJobConfigArray = this.getWorkflowJobConfigArray();
        for (WorkflowDefinitionJobConfig workflowJobConfig : workflowJobConfigArray) {
            if (workflowJobConfig.getJobConfig().isLibraryJobConfig()) {
                // clone the wf def job config
                WorkflowDefinitionJobConfig newWfDefJobConfig = new WorkflowDefinitionJobConfig(workflowJobConfig);
                newWfDefJobConfig.setWorkflowDefinition(this);
                newWfDefJobConfig.setJobConfig(workflowJobConfig.getJobConfig());

                // Library-job wrappers are recorded for later lookups only when copying into a
                // workflow.
                if (!isLibrary()) {
                    updateReferenceMap.put(workflowJobConfig, newWfDefJobConfig);
                    // Each entry is stored under both the object and its Handle so later lookups
                    // by either form resolve to the copy.
                    updateReferenceMap.put(Handle.valueOf(workflowJobConfig), Handle.valueOf(newWfDefJobConfig));
                }
                
                this.replaceJob(workflowJobConfig, newWfDefJobConfig);
            }
            else {
                boolean hasUpdateRef = updateReferenceMap.containsKey(workflowJobConfig);
                Project jobConfigProject = workflowJobConfig.getJobConfig().getProject();
                
                // This job was already copied earlier in the same copy run, so its existing copy
                // is reused.
                if (hasUpdateRef) {
                    this.replaceJob(workflowJobConfig, (WorkflowDefinitionJobConfig)updateReferenceMap.get(workflowJobConfig));
                }
                else if (!jobConfigProject .equals(project)) {
                    JobConfig newJobConfig = (JobConfig)updateReferenceMap.get(workflowJobConfig.getJobConfig());
                    if (newJobConfig == null) {
                        // The duplicated JobConfig is saved at once, before the surrounding
                        // workflow is stored.
                        newJobConfig = workflowJobConfig.getJobConfig().duplicate();
                        newJobConfig.setProject(project);
                        newJobConfig.store();
                        updateReferenceMap.put(workflowJobConfig.getJobConfig(), newJobConfig);
                        updateReferenceMap.put(Handle.valueOf(workflowJobConfig.getJobConfig()), Handle.valueOf(newJobConfig));
                    }
    
                    // clone the wf job config
                    WorkflowDefinitionJobConfig newWfDefJobConfig = new WorkflowDefinitionJobConfig(workflowJobConfig);
                    newWfDefJobConfig.setWorkflowDefinition(this);
                    newWfDefJobConfig.setJobConfig(newJobConfig);
                    
                    updateReferenceMap.put(workflowJobConfig, newWfDefJobConfig);
                    updateReferenceMap.put(Handle.valueOf(workflowJobConfig), Handle.valueOf(newWfDefJobConfig));
    
                    this.replaceJob(workflowJobConfig, newWfDefJobConfig);
                }
                else {
                    WorkflowDefinitionJobConfig newWfDefJobConfig = new WorkflowDefinitionJobConfig(workflowJobConfig);
                    newWfDefJobConfig.setWorkflowDefinition(this);
                    newWfDefJobConfig.setJobConfig(workflowJobConfig.getJobConfig());
                    
                    updateReferenceMap.put(workflowJobConfig, newWfDefJobConfig);
                    updateReferenceMap.put(Handle.valueOf(workflowJobConfig), Handle.valueOf(newWfDefJobConfig));
    
                    this.replaceJob(workflowJobConfig, newWfDefJobConfig);
                }
            }
        }

        // scan the jobs and then check for RunWorkflowSteps and then recursively do a needed copy of the workflow they point to
        if (!isLibrary()) {
            // The graph is read again because it now holds the replacement wrappers, whose
            // JobConfigs point at the target project.
            for (WorkflowDefinitionJobConfig workflowJobConfig : this.getWorkflowJobConfigArray()) {
                copyAssociatedWorkflows(workflowJobConfig, updateReferenceMap);
            }
        }
    }
    
    /**
     * For each run-workflow step in this job, a target workflow in a different project than the
     * job's is copied into the job's project. The map ensures each original workflow is copied
     * only once per run, which also stops cycles between workflows. The step is repointed to the
     * copy.
     */
    void copyAssociatedWorkflows(WorkflowDefinitionJobConfig workflowJobConfig, 
                                 Map<Serializable, Serializable> updateReferenceMap) {
        try {
            Project project = workflowJobConfig.getJobConfig().getProject();
            StepConfig[] stepConfigs = workflowJobConfig.getJobConfig().getStepConfigArray();
            for (StepConfig stepConfig : stepConfigs) {
                if (stepConfig instanceof RunWorkflowStepConfig) {
                    RunWorkflowStepConfig runWorkflowStepConfig = (RunWorkflowStepConfig) stepConfig;
                    Workflow runWorkflowOrig = runWorkflowStepConfig.getWorkflow();
                    if (runWorkflowOrig != null) {
                        Project origWorkflowProject = runWorkflowOrig.getProject();
    
                        if (!ObjectUtil.isEqual(origWorkflowProject, project)) {
                            
                            Workflow replaceWorkflow = (Workflow) updateReferenceMap.get(runWorkflowOrig);
                            if (replaceWorkflow == null) {
                                replaceWorkflow = runWorkflowOrig.duplicateForCopy(project, updateReferenceMap);
                                if (replaceWorkflow.getBuildProfile() != null) {
                                    replaceWorkflow.getBuildProfile();
                                }
                                // The copied workflow is saved immediately, before its handle is
                                // recorded.
                                replaceWorkflow.store();
                                updateReferenceMap.put(runWorkflowOrig, replaceWorkflow);
                                updateReferenceMap.put(Handle.valueOf(runWorkflowOrig), Handle.valueOf(replaceWorkflow));
                            }
                            
                            runWorkflowStepConfig.setWorkflow(replaceWorkflow);
                        }
                    }
                }
            }
        }
        catch (StepConfigException e) {
            // A StepConfigException only ends this job's step scan and is logged; the rest of the
            // copy carries on.
            log.error(e.getMessage(), e);
        }
    }
    
}
