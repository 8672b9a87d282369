/*
 * Builds a child build request that runs another workflow of the current project, then hands it to
 * the step executor as a RunWorkflowCommand. perform picks a request builder by project type:
 * lifecycle projects tie the request to the current build life, and other projects use none. It
 * then fills in properties in three passes in a fixed order: the target workflow's defaults and
 * dynamic values, values inherited from the current request, and the values configured on this
 * step. The current unit of work is committed before the command is created. The command is kept
 * in a field so abort0 can cancel it.
 */
package com.torrotix.anthill3.step.workflow;

import com.torrotix.anthill3.command.workflow.RunWorkflowCommand;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.DynamicPropertyEvaluationException;
import com.torrotix.anthill3.domain.workflow.DynamicWorkflowPropertyHelper;
import com.torrotix.anthill3.domain.workflow.DynamicWorkflowPropertyHelperFactory;
import com.torrotix.anthill3.domain.workflow.PassPropertiesEnum;
import com.torrotix.anthill3.domain.workflow.RunWorkflowStepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *  This step will kick off another workflow for whatever project the workflow
 *  belongs to.  Build property values can be specified for the new workflow.
 *  
 */
public class RunWorkflowStep
    extends Step {
    
    private static final Logger log = Logger.getLogger(RunWorkflowStep.class);

    /**
     * Target workflow. The request builders look it up by id in the current project, so a workflow
     * from another project is rejected there.
     */
    private Workflow workflow;

    /**
     * Server group for the child request. When it is null, the request builders fill it from the
     * current environment, and that value then stays on this step.
     */
    private ServerGroup serverGroup;

    /**
     * A Map of the property values configured for the new workflow,
     * keyed by property name.
     */
    private Map<String, String> propertyName2Value = new HashMap<String, String>();

    /**
     * Passed to the command, and also chooses the "Run " or "Request " prefix of the command name.
     */
    private boolean waitForWorkflow;

    /**
     * Stays null until perform creates the command, which is why abort0 checks for null before
     * aborting.
     */
    private RunWorkflowCommand command = null;
     
    /** Whether to pass properties from the parent request to the run workflow
     * request. By default, this is NONE. */
    private PassPropertiesEnum passRequestProperties = PassPropertiesEnum.NONE;


    /**
     * Constructor.
     */
    public RunWorkflowStep() {
    }
    
    
    /**
     * @param stepConfig the config from which to build the object.
     */
    public RunWorkflowStep(RunWorkflowStepConfig stepConfig) {
        workflow = stepConfig.getWorkflow();
        serverGroup = stepConfig.getServerGroup();
        
        String[] propertyNames = stepConfig.getPropertyNames();
        // Each configured name is copied with its value; if a name repeats, the later put replaces
        // the earlier value.
        for (String propertyName : propertyNames) {
            getPropertyName2Value().put(
                    propertyName, 
                    stepConfig.getProperty(propertyName));
        }
        
        // The remaining settings are copied straight from the config with no null check, unlike
        // setPassRequestProperties.
        waitForWorkflow = stepConfig.getWaitForWorkflow();
        
        passRequestProperties = stepConfig.getPassRequestProperties();
    }

    public ServerGroup getServerGroup() {
        return serverGroup;
    }

    public void setServerGroup(ServerGroup serverGroup) {
        this.serverGroup = serverGroup;
    }
    
    public PassPropertiesEnum getPassRequestProperties() {
        return passRequestProperties;
    }

    public void setPassRequestProperties(PassPropertiesEnum passRequestProperties) {
        // Null is rejected, so a value set here is always a real enum constant that
        // addCurrentRequestPropertiesToBuildRequest can compare against.
        if (passRequestProperties == null) {
            throw new NullPointerException("The parameter passRequestProperties must be non-null.");
        }
        
        this.passRequestProperties = passRequestProperties;
    }

    /**
     * Returns the live map rather than a copy; the constructor fills the map through this getter,
     * and the property passes read it through this getter.
     */
    public Map<String, String> getPropertyName2Value() {
        return propertyName2Value;
    }
    
    public void setPropertyName2Value(Map<String, String> propertyName2Value) {
        this.propertyName2Value = propertyName2Value;
    }
    
    public RunWorkflowCommand getCommand() {
        return command;
    }
    
    public void setCommand(RunWorkflowCommand command) {
        this.command = command;
    }
    
    public Workflow getWorkflow() {
        return workflow;
    }
    
    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }
    
    public boolean isWaitForWorkflow() {
        return this.waitForWorkflow;
    }
    
    public void setWaitForWorkflow(boolean waitForWorkflow) {
        this.waitForWorkflow = waitForWorkflow;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
        throws CommandException {
        
        // Fails before any request is built or committed when no target workflow is set.
        if (workflow == null) {
            throw new CommandException("The workflow which this step is " +
                    "configured to run could not be found.");
        }
        Project currentProject = getCurrentProject();
        // start constructing the sub-request
        BuildRequest subrequest = null;
        // Lifecycle projects get a request bound to the current build life and are checked for
        // originating workflows; other projects get neither.
        if (currentProject.isLifeCycleBased()) {
            subrequest = buildLifecycleProjectBuildRequest(currentProject);
        }
        else {
            subrequest = buildOperationalProjectBuildRequest(currentProject);
        }
        
        // The three property passes run in this order, so values from later passes are set on the
        // request after the workflow defaults for the same names.
        addWorkflowPropertiesToBuildRequest(subrequest);

        addCurrentRequestPropertiesToBuildRequest(subrequest);
        
        addAdditionalPropertiesToBuildRequest(subrequest);
        
        // Persists pending changes in the current unit of work before the command is constructed
        // and executed.
        commitCurrentUnitOfWork();
        
        // kick off the command
        command = new RunWorkflowCommand(
                getSecurePropertyValues(),
                subrequest, 
                isWaitForWorkflow());
        
        // Built from the workflow and project names, so it must run after the null-workflow check
        // above.
        String commandName = buildCommandName(currentProject);
        
        getExecutor().execute(command, commandName);
    }


    @Override
    protected void abort0() {
        // Any failure during abort is logged and swallowed, so aborting the step never throws.
        try {
            if (command != null) {
                command.abort();
            }
        }
        catch (Exception e) {
            log.error("Error aborting Run Workflow Command!", e);
        }
    }


    protected void addWorkflowPropertiesToBuildRequest(BuildRequest buildRequest) {
        // loop through the new workflow's properties and put default values in
        WorkflowProperty[] properties = getWorkflow().getPropertyArray();
        // For each property of the target workflow, the value comes from one of three places:
        // dynamic properties are evaluated, non-overridable properties keep their default, and
        // overridable ones take this step's configured value when one exists.
        for (WorkflowProperty property : properties) {
            String name = property.getName();
            
            String value = property.getPropertyValue().getValue();
            // Scripted and job-execution values are computed now, against the child request's
            // project, server group and build life.
            if (property.isScriptedValue() || property.isJobExecutionValue()) {
                DynamicWorkflowPropertyHelper helper = 
                    new DynamicWorkflowPropertyHelperFactory().create(
                        property, 
                        buildRequest.getProject(), 
                        workflow, 
                        buildRequest.getServerGroup(),
                        buildRequest.getBuildLife());
                
                // add the context to the current scope so the script can resolve values
                LookupContext lookupContext = new LookupContext(buildRequest.getProject(),
                        workflow);
                // The lookup context is bound to the current scope so the script can resolve
                // project and workflow values while it is evaluated.
                LookupContext.bind(lookupContext);
                
                // The current StepExecutor is saved and unbound for the evaluation, and the
                // finally block restores it.
                StepExecutor stepExecutor = StepExecutor.getCurrent();
                StepExecutor.unbind();
                
                try {
                    value = helper.determineValue();
                }
                catch (DynamicPropertyEvaluationException e) {
                    log.error("Error resolving Dynamic Property Value " + e.getMessage());
                    // An evaluation failure stops the whole perform, and only the exception
                    // message is carried forward.
                    throw new IllegalStateException(e.getMessage());
                }
                finally {
                    // Runs whether or not evaluation succeeds, so the lookup context is always
                    // removed and the saved executor is always rebound.
                    LookupContext.unbind();
                    StepExecutor.bind(stepExecutor);
                }
            }
            else if (!property.isUserMayOverride()) {
                // leave value as default
            }
            else { // is visible but not dynamic
                // An overridable property with no configured value keeps its default.
                String configuredValue = getPropertyName2Value().get(name);
                // A property with no entry or a null entry in the configured map keeps its
                // default.
                if (configuredValue != null) {
                    value = configuredValue;
                }
            }
            // A null value becomes an empty string, so resolve and withValue always receive text.
            if (value == null) {
                value = "";
            }
            
            // resolve the value
            value = resolve(value);
            
            // Values of secure properties are masked as "****" in the debug log.
            if (log.isDebugEnabled()) {
                log.debug("Adding '" + name + "'='"
                        + (property.isSecure() ? "****" : value)
                        + "' to sub-request for workflow '"
                        + getWorkflow().getName()
                        + "' for project '"
                        + getWorkflow().getProject().getName() + "'.");
            }

            // The request value is built from the property's own PropertyValue, with the resolved
            // text as its value.
            PropertyValue pv = property.getPropertyValue().withValue(value);
            buildRequest.setPropertyValue(name, pv);
        }
    }


    protected void addCurrentRequestPropertiesToBuildRequest(BuildRequest buildRequest) {
        // get the property values from the current build
        if (PassPropertiesEnum.NONE.equals(getPassRequestProperties())) {
            if (log.isDebugEnabled()) {
                log.debug("Not cascading request properties from the current " +
                        "build request to the child build request.");
            }
        }
        else {
            
            // Properties come from the request of the current workflow case, not from this step's
            // configuration.
            BuildRequest currentBuildRequest = getCurrentWorkflowCase().getRequest();
            String[] currentPropertyNames = currentBuildRequest.getPropertyNames();
            for (String name : currentPropertyNames) {
                WorkflowProperty workflowProperty = getWorkflow().getProperty(name);
                
                // A name the target workflow does not define is passed only under ALL. A name it
                // does define is passed under any mode other than NONE, but only if users may
                // override it. For example, under a mode other than ALL, an undefined name "foo"
                // is skipped.
                if ((workflowProperty == null 
                        && PassPropertiesEnum.ALL.equals(getPassRequestProperties()))
                    || (workflowProperty != null 
                        && workflowProperty.isUserMayOverride())) {
                    
                    PropertyValue pv = currentBuildRequest.getPropertyValue(name);
                    // Each inherited value is resolved in this step's context before it is copied.
                    pv = pv.withValue(resolve(pv.getValue()));
                    buildRequest.setPropertyValue(name, pv);
                }
            }
        }
    }
    
    
    /**
     * Additional build request values added to the sub-request for the
     * new workflow.  Basically, this is for propety values that the
     * user entered.
     */
    protected void addAdditionalPropertiesToBuildRequest(BuildRequest subBuildRequest) {
        // Applies every value configured on this step, including names the target workflow does
        // not define.
        for (String name : getPropertyName2Value().keySet()) {
            if (getPropertyName2Value().get(name) == null) {
                continue;
            }
            String value = resolve(getPropertyName2Value().get(name));
            // Skips the name when resolving the text gives null, as well as when the stored value
            // itself is null.
            if (value == null) {
                continue;
            }
            if (log.isDebugEnabled()) {
                // Masks a value only when the target workflow defines that name as secure.
                WorkflowProperty workflowProperty = getWorkflow().getProperty(name);
                boolean secure = workflowProperty != null && workflowProperty.isSecure();
                log.debug("Adding '" + name + "'='" + (secure ? "****" : value) + 
                        "' to sub-request for workflow '" +
                        getWorkflow().getName() + 
                        "' for project '" + 
                        getWorkflow().getProject().getName() + "'.");
            }
            subBuildRequest.setPropertyValue(name, value, false);
        }
    }


    protected BuildRequest buildLifecycleProjectBuildRequest(Project currentProject) throws CommandException {
        BuildRequest result = null;
        BuildLife currentBuildLife = getCurrentBuildLife();
        Workflow currentWorkflow = getCurrentWorkflow();
        BuildRequest currentRequest = getCurrentCaseBuildRequest();
        
        // Repeats perform's null check so the builder also fails cleanly when called on its own.
        if (getWorkflow() == null) {
            throw new CommandException("No workflow specified");
        }
        Workflow wf = currentProject.getWorkflow(getWorkflow().getId());
        if (wf == null) {
            throw new CommandException("Invalid workflow specified.");
        }
        else if (getWorkflow().getBuildProfile() != null) {
            throw new CommandException(
                "Workflow named " + getWorkflow().getName() +
                " in project " + currentProject.getName() + 
                " was an originating workflow.");
        }
        // When no server group is configured, the current environment is used and stored on this
        // step.
        if (getServerGroup() == null) {
            this.setServerGroup(getCurrentEnvironment());
        }
   
        // The new request gets the current build life, so the child workflow runs against the same
        // build life.
        result = createBuildRequest(currentBuildLife, currentRequest);
        // The request log records the parent build life, project and workflow, each with its id.
        result.logMessage("Requested by Buildlife " +
                currentBuildLife.getId() + " of Project " + 
                currentProject.getName() + " (" +
                currentProject.getId() + "), " +
                "Workflow " + currentWorkflow.getName() + " (" + 
                currentWorkflow.getId() + ")");
        return result;
    }

    protected BuildRequest buildOperationalProjectBuildRequest(Project currentProject) throws CommandException {
        BuildRequest result = null;
        Workflow currentWorkflow = getCurrentWorkflow();
        BuildRequest currentRequest = getCurrentCaseBuildRequest();
        WorkflowCase currentWorkflowCase = getCurrentWorkflowCase();
        
        if (getWorkflow() == null) {
            throw new CommandException("No workflow specified");
        }
        Workflow wf = currentProject.getWorkflow(getWorkflow().getId());
        if (wf == null) {
            throw new CommandException("Invalid workflow specified.");
        }
        if (getServerGroup() == null) {
            this.setServerGroup(getCurrentEnvironment());
        }
   
        // Passing a null build life makes createBuildRequest use the constructor that takes no
        // build life.
        result = createBuildRequest(null, currentRequest);
        result.logMessage("Requested by WorkflowCase " +
                currentWorkflowCase.getId() + " of Project " + 
                currentProject.getName() + " (" +
                currentProject.getId() + "), " +
                "Workflow " + currentWorkflow.getName() + " (" + 
                currentWorkflow.getId() + ")");
        return result;
    }
    
    protected String buildCommandName(Project currentProject) {
        String result = null;
        // For example, with waiting on, workflow "Deploy" and project "Web" with id 12, the name
        // is "Run Workflow Deploy of Project Web (12)".
        result = (isWaitForWorkflow() ? "Run " : "Request ") + 
            "Workflow " + getWorkflow().getName() + " of Project " +
            currentProject.getName() + " (" + currentProject.getId() + ")";
        
        return result;
    }


    protected BuildRequest createBuildRequest(BuildLife currentBuildLife,
            BuildRequest currentRequest) {
        
        BuildRequest result = null;
        // The constructor is chosen by whether a build life is given. Both mark the source as
        // DEPENDENCY and pass the current request and its user.
        if (currentBuildLife != null) {
            result = new BuildRequest(currentBuildLife, 
                getWorkflow(), getServerGroup(),currentRequest.getUser(),
                RequestSourceEnum.DEPENDENCY, currentRequest);
        }
        else {
            result = new BuildRequest(
                getWorkflow(), getServerGroup(), currentRequest.getUser(),
                RequestSourceEnum.DEPENDENCY, currentRequest);
        }
        // The child request joins the parent's request batch.
        result.setRequestBatchId(currentRequest.getRequestBatchId());
        // Priority is copied only when the parent's priority is high; otherwise the new request
        // keeps the priority it was built with.
        if (currentRequest.getPriority().isHigh()) {
            result.setPriority(currentRequest.getPriority());
        }
        return result;
    }


    protected void commitCurrentUnitOfWork() {
        // go ahead and save the current unit of work
        try {
            // Commits the unit of work bound to the current thread's scope.
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            // The checked PersistenceException is wrapped in a runtime exception, because the
            // methods that call this one do not declare it.
            throw new PersistenceRuntimeException(e);
        }
    }


    /* (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#getCurrentBuildLife()
     */
    @Override
    protected BuildLife getCurrentBuildLife() {
        // This and the overrides below only delegate to Step; as protected methods, subclasses can
        // replace the context lookups that the request builders use.
        return super.getCurrentBuildLife();
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#getCurrentCaseBuildRequest()
     */
    @Override
    protected BuildRequest getCurrentCaseBuildRequest() {
        return super.getCurrentCaseBuildRequest();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step.getCurrentEnvironment()
     */
    @Override
    protected ServerGroup getCurrentEnvironment() {
        return super.getCurrentEnvironment();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#getCurrentWorkflow()
     */
    @Override
    protected Workflow getCurrentWorkflow() {
        return super.getCurrentWorkflow();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#getCurrentWorkflowCase()
     */
    @Override
    protected WorkflowCase getCurrentWorkflowCase() {
        return super.getCurrentWorkflowCase();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#resolve(java.lang.String)
     */
    @Override
    protected String resolve(String text) {
        // Every property value this step sets, whether default, inherited or configured, passes
        // through here before it is stored on the child request.
        return super.resolve(text);
    }
    
    /*
     * (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#getSecurePropertyValues()
     */
    @Override
    protected Set<String> getSecurePropertyValues() {
    	// Passed to the RunWorkflowCommand when perform creates it.
    	return super.getSecurePropertyValues();
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.anthill3.step.Step#getCurrentProject()
     */
    @Override
    protected Project getCurrentProject() {
        return super.getCurrentProject();
    }
}
