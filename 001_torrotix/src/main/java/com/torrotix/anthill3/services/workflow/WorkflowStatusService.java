/*
 * Keeps a rolled-up workflow status for every folder, project and originating workflow. These sit
 * in a graph with arcs from folder to subfolder or project and from project to workflow, and a map
 * keyed by vertex holds the statuses. The constructor walks the folder tree from the root, seeds
 * each workflow vertex with its latest summary status, and folds child statuses up into each
 * parent. It then registers a listener for WorkflowEndEvent. Each end event stores the workflow's
 * new status and may re-evaluate the ancestors. The event handler and getStatus synchronize on the
 * graph.
 */
package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.anthill3.dashboard.DashboardFactory;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.commons.dag.Vertex;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class WorkflowStatusService {
    
    private static final Logger log = Logger.getLogger(WorkflowStatusService.class.getName());
    
    /**
     * The instance is built when the class is initialized, so the first use of the class loads the
     * whole tree and registers the listener.
     */
    private static final WorkflowStatusService instance = new WorkflowStatusService();

    public static WorkflowStatusService getInstance() {
        return instance;
    }
    
    protected static class WorkflowEndEventListener implements EventListener {
        /**
         * Each event runs in its own unit of work for the system user, which is committed only if
         * handling succeeds. Any exception is logged and does not propagate, and the unit of work
         * is always closed.
         */
        public synchronized void handleEvent(EventObject event) {
            if (event instanceof WorkflowEndEvent) {
                UnitOfWork uow = null;
                try {
                    uow = UnitOfWork.create(UserFactory.getSystemUser());
                    WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) event;
                    WorkflowStatusService.getInstance().handleWorkflowEndEvent(workflowEndEvent);
                    uow.commit();
                }
                catch (Exception ex) {
                    log.error("Error handling WorkflowEndEvent event", ex);
                }
                finally {
                    if (uow != null) {
                        uow.close();
                    }
                }
            }
        }
    
        public Class getEventClass() {
            return WorkflowEndEvent.class;
        }
    
        public Criteria[] getCriteria() {
            return null;
        }
    }

    private WorkflowStatusGraph graph;
    private WorkflowEndEventListener listener;
    /**
     * Maps a Vertex to a WorkflowStatusEnum. A workflow with no summary has no entry, and neither
     * does a parent whose children all lack a status.
     */
    private Map vertex2statusMap;
    /**
     * This boxed 1 is reused as both numeric arguments to getBuildLifeWorkflowSummariesByWorkflow.
     */
    private Integer one;
    
    private WorkflowStatusService() {
        graph = new WorkflowStatusGraph();
        listener = new WorkflowEndEventListener();
        vertex2statusMap = new HashMap();
        one = 1;
        
        try {
            // A load failure is rethrown unchecked; because the constructor runs during static
            // initialization, the class then fails to initialize.
            addFolder(FolderFactory.getInstance().restoreRoot());
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        EventService.getInstance().registerEventListener(listener);
    }
    
    /**
     * Works recursively and depth first. Children are created and linked before the folder is
     * evaluated, so evaluateVertex already sees their statuses. escalate is false because each
     * ancestor evaluates itself after its own children return.
     */
    private Vertex addFolder(Folder folder) 
    throws PersistenceException {
        Vertex vertex = graph.createVertex(new Handle(folder));
        
        Folder[] folders = folder.getChildren();
        for (int i = 0; i < folders.length; i++) {
            Vertex childVertex = addFolder(folders[i]);
            graph.addArc(vertex, childVertex);
        }

        Project[] projects = folder.getProjects();
        for (int i = 0; i < projects.length; i++) {
            Vertex childVertex = addProject(projects[i]);
            graph.addArc(vertex, childVertex);
        }
        
        evaluateVertex(vertex, false);

        return vertex;
    }

    private Vertex addProject(Project project) 
    throws PersistenceException {
        Vertex vertex = graph.createVertex(new Handle(project));
        
        Workflow[] workflows = project.getOriginatingWorkflowArray();
        for (int i = 0; i < workflows.length; i++) {
            // Workflow vertices are leaves whose status comes only from summaries or end events,
            // never from evaluateVertex.
            Vertex childVertex = graph.createVertex(new Handle(workflows[i]));
            graph.addArc(vertex, childVertex);
            
            BuildLifeWorkflowCaseSummary[] summary = DashboardFactory.getInstance().getBuildLifeWorkflowSummariesByWorkflow(workflows[i].getId(), one, one);
            // Only the first summary's status is used; when there is none, the workflow vertex
            // gets no map entry.
            if (summary.length > 0) {
                log.trace("Found status " + summary[0].getStatus().getName() + " for " + workflows[i].getName());
                vertex2statusMap.put(childVertex, summary[0].getStatus());
            }
        }
        
        evaluateVertex(vertex, false);

        return vertex;
    }
    
    private void handleWorkflowEndEvent(WorkflowEndEvent workflowEndEvent) {
        // A null status ends handling without any change to the graph or the map.
        WorkflowStatusEnum status = workflowEndEvent.getCase().getStatus();
        
        Workflow workflow = workflowEndEvent.getCase().getWorkflow();
        
        // Only originating workflows have vertices, as in addProject.
        if (status != null && workflow.isOriginating()) {
            Handle handle = new Handle(workflow);
            
            synchronized (graph) {
                // A workflow created after startup, and its project and folders if they are new
                // too, get their vertices here.
                Vertex vertex = graph.getVertex(handle);
                if (vertex == null) {
                    Project project = workflow.getProject();
                    vertex = graph.createVertex(handle);
                    // getVertex finds or creates the project's vertex, and through recursion it
                    // also creates any folders above it that are still missing.
                    graph.addArc(getVertex(new Handle(project), project.getFolder()), vertex);
                }
                
                WorkflowStatusEnum existingStatus = (WorkflowStatusEnum) vertex2statusMap.get(vertex);
                
                // If the new status equals the stored one, nothing is written and no parent is
                // re-evaluated.
                if (!status.equals(existingStatus)) {
                    vertex2statusMap.put(vertex, status);
                    
                    // Parents are re-evaluated only when the status is first set or flips between
                    // success and non-success. For example, replacing one non-success status with
                    // another non-success status updates only this vertex.
                    if (existingStatus == null || status.isSuccess() != existingStatus.isSuccess()) {
                        Vertex[] parents = vertex.getIncomingArcsVertexArray();
                        for (int i = 0; i < parents.length; i++) {
                            evaluateVertex(parents[i]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the vertex of the handle, creating it, and those of the folders above it that are
     * missing, when its project or folder was created after startup.
     */
    private Vertex getVertex(Handle handle, Folder parent) {
        Vertex vertex = graph.getVertex(handle);
        if (vertex == null) {
            vertex = graph.createVertex(handle);
            // Recursion stops at a folder whose parent is null. If the parent already has a
            // vertex, only the arc to it is added.
            if (parent != null) {
                graph.addArc(getVertex(new Handle(parent), parent.getParent()), vertex);
            }
        }
        return vertex;
    }
    
    /**
     * This variant is used after startup and always escalates changes to the parents.
     */
    private void evaluateVertex(Vertex vertex) {
        evaluateVertex(vertex, true);
    }
    
    /**
     * The vertex's status is recomputed from its children alone; the first child's status starts
     * the fold.
     */
    private void evaluateVertex(Vertex vertex, boolean escalate) {
        Handle handle = (Handle) vertex.getData();
        WorkflowStatusEnum existingStatus = (WorkflowStatusEnum) vertex2statusMap.get(vertex);
        WorkflowStatusEnum status = null;
        
        // The map returns null for a child without a status. If that child comes first, status
        // stays null, and the next child's status starts the fold instead.
        Vertex[] children = vertex.getOutgoingArcsVertexArray();
        for (int i = 0; i < children.length; i++) {
            WorkflowStatusEnum childStatus = (WorkflowStatusEnum) vertex2statusMap.get(children[i]);
            if (status == null) {
                status = childStatus;
            }
            else {
                status = status.compare(childStatus);
            }
        }
        
        log.trace("Status of " + handle + " is " + status);

        // A null result leaves any existing entry in place rather than clearing it.
        if (status != null && !status.equals(existingStatus)) {
            vertex2statusMap.put(vertex, status);
            log.trace("Mapping status " + status);
            
            // escalate is false only in the startup calls from addFolder and addProject.
            if (escalate) {
                // The rule matches handleWorkflowEndEvent: ancestors are revisited only on a first
                // status or a change in success.
                if (existingStatus == null || status.isSuccess() != existingStatus.isSuccess()) {
                    Vertex[] parents = vertex.getIncomingArcsVertexArray();
                    for (int i = 0; i < parents.length; i++) {
                        evaluateVertex(parents[i]);
                    }
                }
            }
        }
    }
    
    public WorkflowStatusEnum getStatus(Workflow workflow) {
        return getStatus(new Handle(workflow));
    }
    
    public WorkflowStatusEnum getStatus(Project project) {
        return getStatus(new Handle(project));
    }
    
    public WorkflowStatusEnum getStatus(Folder folder) {
        return getStatus(new Handle(folder));
    }
    
    /**
     * Returns null when the handle has no vertex or when its vertex has no status. The read is
     * guarded by the same graph lock as the event handler.
     */
    public WorkflowStatusEnum getStatus(Handle handle) {
        WorkflowStatusEnum status = null;
        
        synchronized (graph) {
            status = (WorkflowStatusEnum) vertex2statusMap.get(graph.getVertex(handle));
        }
        
        return status;
    }
}
