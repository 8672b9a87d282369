/*
 * A workflow task that, on completion, can request a workflow run carrying the properties set on
 * it. complete checks that the task is still open and that the current user holds the task's role,
 * calls the subclass hooks verify and shouldExecuteWorflow, possibly starts the workflow, and only
 * then lets Task.complete record the completion. The workflow, environment and project are kept as
 * transient objects backed by handles or the job trace and are resolved on first use. The run
 * request takes its server group from the job trace's workflow case unless an environment is set,
 * and it is tied to a build life when the job trace has one.
 */
package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.build.BuildService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <code>WorkflowExecutionTask</code> is a task that, when completed,
 * may request the run of a workflow with the properties set on it.
 */
public abstract class WorkflowExecutionTask extends Task {
    private static Logger log = Logger.getLogger(WorkflowExecutionTask.class);
    
    /**
     * Stored unresolved; parameters are resolved only when the text is read through
     * getQuestionText.
     */
    protected String questionText = "";
    private transient Project project = null;
    private transient ServerGroup environment = null;
    protected Handle environmentHandle = null;
    private transient Workflow workflowToExecute = null;
    protected Handle workflowToExecuteHandle = null;
    /**
     * Property values keyed by name; the field is not transient, so it is serialized with the
     * task, and every entry is copied onto the build request when the workflow runs.
     */
    private Map<String, PropertyValue> name2property = new HashMap<String, PropertyValue>();
    @Override
    public void complete() {
        // Repeating the open and role checks here makes an unauthorized user fail before verify or
        // the workflow request runs; Task.complete checks both again.
        assertNotCompleted();
        User currentUser = UnitOfWork.getCurrent().getUser();
        if ((currentUser == null) || !currentUser.hasRole(getRole())) {
            StringBuilder msg = new StringBuilder("User [");
            if (currentUser == null) {
                msg.append("user reference null");
            }
            else {
                msg.append("name=\"" + currentUser.getName() + "\"");
            }
            msg.append("] does not have the required role [");
            if (getRole() == null) {
                msg.append("role reference null");
            }
            else {
                msg.append("role=\"" + getRole().getName() + "\"");
            }
            msg.append("] to complete this task.");
            throw new AuthorizationRuntimeException(msg.toString());
        }
        // Order matters: if verify or the workflow request throws, super.complete is never reached
        // and the task stays open.
        verify();
        if (shouldExecuteWorflow()) {
           executeWorkflow();
        }
        
        super.complete();
    }

    public void setQuestionText(String questionText) {
        setDirty();
        this.questionText = questionText;
    }
    
    public String getQuestionText() {
        // Resolved on each call through ParameterResolver; the stored raw text is never replaced.
        return ParameterResolver.resolve(questionText);
    }

    public Project getProject() {
        // Cached after the first lookup through the job trace; it stays null while no job trace is
        // set, and once cached it does not follow a later setJobTrace.
        if (project == null) {
            JobTrace jobTrace = getJobTrace();
            if (jobTrace != null) {
                project = jobTrace.getProject();
            }
        }
        return project;
    }
    
    public void setWorkflowToExecute(Workflow workflow) {
        setDirty();
        workflowToExecute = workflow;
        // Keeping the object beside its handle lets getWorkflowToExecute skip the dereference;
        // after deserialization only the handle remains.
        workflowToExecuteHandle = Handle.valueOf(workflow);
    }
    
    public Workflow getWorkflowToExecute() {
        if ((workflowToExecuteHandle != null) && (workflowToExecute == null)) {
            workflowToExecute = (Workflow) workflowToExecuteHandle.dereference();
        }

        return workflowToExecute;
    }

    public ServerGroup getEnvironment() {
        if ((environment == null) && (environmentHandle != null)) {
            environment = (ServerGroup) environmentHandle.dereference();
        }

        return environment;
    }

    public void setEnvironment(ServerGroup serverGroup) {
        setDirty();
        this.environment = serverGroup;
        this.environmentHandle = Handle.valueOf(serverGroup);
    }
    
    public void setProperty(String name, String value) {
        // A null name is ignored without marking the task dirty; a null value is stored as an
        // empty string, so getPropertyValue then returns a PropertyValue rather than null.
        if (name != null) {
            setDirty();
            name2property.put(name, new PropertyValue(value == null ? "" : value, false));
        }
    }
    
    public void setProperty(String name, PropertyValue value) {
        if (name != null) {
            setDirty();
            // Unlike the String overload, the value is stored as given, so a null here leaves the
            // name listed with a null value.
            name2property.put(name, value);
        }
    }
    
    public PropertyValue getPropertyValue(String name) {
        return name2property.get(name);
    }
    
    public String [] getPropertyNames() {
        Set<String> keySet = name2property.keySet();
        String [] result = new String[keySet.size()];
        keySet.toArray(result);
        // Returns a sorted copy of the keys, e.g. keys b and a give [a, b]; changing the array
        // does not change the map.
        Arrays.sort(result);
        return result;
    }
    
    /**
     * Verify the work for this task before completing it. 
     * @throws RuntimeException if there is a problem with the work.
     */
    protected abstract void verify() throws RuntimeException;

    protected abstract boolean shouldExecuteWorflow();

    private void executeWorkflow() throws IllegalStateException {
        // With neither a workflow nor its handle set, nothing is requested and completion goes on
        // without a run.
        if ((workflowToExecute != null) || (workflowToExecuteHandle != null)) {
            if (workflowToExecute == null) {
                workflowToExecute = (Workflow) workflowToExecuteHandle.dereference(); 
            }

            // The job trace supplies the server group and the build life; without one completion
            // fails and the task stays open.
            if (getJobTrace() == null) {
                throw new IllegalStateException("WorkflowExecutionTask " 
                        + getId() + " does not have a job trace set.");
            }
            
            JobTrace jobTrace = getJobTrace();
            if (jobTrace instanceof BuildLifeJobTrace) {
                log.debug("kickOffWorkflow() - restoring build life " + getBuildLife()
                        + " and workflow " + workflowToExecute.getId());
            }
            else {
                log.debug("kickOffWorkflow() - restoring workflow " + workflowToExecute.getId()); 
            }
            
            // The default server group comes from the job trace's workflow case; a set environment
            // replaces it.
            ServerGroup serverGroup = ((WorkflowDefinitionJobTrace) jobTrace)
                .getWorkflowCase().getServerGroup();
            if (getEnvironment() != null) {
                serverGroup = getEnvironment();
            }
            // complete has already rejected a null user, which the getName call in the log message
            // below relies on.
            User user = UnitOfWork.getCurrent().getUser(); 
            BuildRequest buildRequest = null;
            
            // With a build life the run is tied to it as a non-originating request; otherwise, as
            // for an operation, it is an operational request. Both name this task and TASK as the
            // request source.
            if (getBuildLife() != null) {
                BuildLife buildLife = getBuildLife();
                
                buildRequest = BuildRequest.createNonOriginatingRequest(
                        buildLife, workflowToExecute, serverGroup, user, RequestSourceEnum.TASK, this);
            }
            else {
                buildRequest = BuildRequest.createOperationalRequest(
                        workflowToExecute, serverGroup, user, RequestSourceEnum.TASK, this);
            }
            
            // Task properties are copied onto the request by name before the request is logged and
            // run.
            for (String propName : name2property.keySet()) {
                buildRequest.setPropertyValue(propName, name2property.get(propName));
            }
                        
            buildRequest.logMessage("Requested by WorkflowExecutionTask with User " 
                + user.getName() + " (" + String.valueOf(user.getId()) + "), "
                + "Workflow " + workflowToExecute.getName() + " (" + String.valueOf(workflowToExecute.getId()) + ")");
               
            BuildService.getInstance().runWorkflow(buildRequest);
        }
    }
}
