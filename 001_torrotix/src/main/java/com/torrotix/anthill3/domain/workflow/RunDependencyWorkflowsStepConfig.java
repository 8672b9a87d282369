/*
 * Configuration for a workflow step that runs dependency workflows. It holds a target workflow
 * name, an optional environment name, a map of string properties, two boolean flags and an
 * execution strategy, which setExecutionStrategy limits to three constants. Every setter marks the
 * object dirty. buildStep turns the configuration into a runtime step, and duplicate copies it
 * through the setters. getEnvironmentsForWorkflow finds the active workflow with the stored name
 * and lists its environment names.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.workflow.RunDependencyWorkflowsStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunDependencyWorkflowsStepConfig
extends StepConfig {

    private static final long serialVersionUID = 933582127095119214L;
    
    public static final String WAIT_FOR_WORKFLOW = "wait-for-workflow";
    public static final String QUEUE_REQUESTS = "queue-requests";
    public static final String PARALLEL_WAIT = "parallel-wait";
    /**
     * setExecutionStrategy checks candidates against this list, which cannot be modified.
     */
    private static final String[] VALID_STRATEGIES = {WAIT_FOR_WORKFLOW, QUEUE_REQUESTS, PARALLEL_WAIT};
    private static final List VALID_STRATEGIES_LIST = 
        Collections.unmodifiableList(Arrays.asList(VALID_STRATEGIES));
    
    /**
     * Construct a persistent class.
     * The persistent requires a default constructor.
     */
    public RunDependencyWorkflowsStepConfig() {
        this(null);
    }

    public RunDependencyWorkflowsStepConfig(String workflowName) {
        super(null);
        this.workflowName = workflowName;
    }
    
    /**
     * Leaves workflowName null and every other field at its declared default.
     */
    protected RunDependencyWorkflowsStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        RunDependencyWorkflowsStep result = new RunDependencyWorkflowsStep(this);
        // Common step attributes are copied after construction, so the step carries both this
        // config and the shared settings.
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     */
    public String getName() {
        String result = super.getName();
        if (result == null) {
            // Fallback label used while no explicit name has been set on the step config.
            result = "Run Dependency Workflows Step";
        }
        return result;
    }
    
    private String workflowName = null;
    public String getWorkflowName() {
        return workflowName;
    }
    public void setWorkflowName(String workflowName) {
        setDirty();
        this.workflowName = workflowName; 
    }
    
    private String environmentName =null;
   
    public String getEnvironmentName () {
    	return environmentName;
    }
    
    public void setEnvironmentName (String envName) {
    	setDirty();
    	this.environmentName=envName;
    }
    
    /**
     * Maps property names to raw string values; putting an existing name again replaces its value.
     */
    private Map name2property = new HashMap();
    public void setProperty(String name, String value) {
        setDirty();
        name2property.put(name, value);
    }
    
    
    /**
     * Replaces the whole map. Each entry is split at its first '=' only, so "a=b=c" gives name "a"
     * and value "b=c", and "=x" gives name "" and value "x". An entry with no '=', such as "flag",
     * is dropped. A null array leaves the map empty.
     */
    public void setPropertyMap(String[] map){
        setDirty();

        name2property = new HashMap();
        if (map != null)
        for (String element : map) {
		String[] nameValue = element.split("=", 2);
		    if(nameValue.length == 2){
		        String name = nameValue[0];
		        String value = nameValue[1];
			    name2property.put(name, value);
            }

	}
    }
    
    public String getProperty(String name) {
        String result = (String)name2property.get(name);
        return result;
    }
    
    /**
     * Returns a sorted array, so exports list properties in a stable order.
     */
    public String[] getPropertyNames() {
        Set keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        return result;
    }
    
    private boolean failIfNotFound = false;
    public boolean isFailIfNotFound() {
        return failIfNotFound;
    }
    public void setFailIfNotFound(boolean failIfNotFound) {
        this.failIfNotFound = failIfNotFound;
        setDirty();
    }
    
    private boolean runOnDepHierarchy = false;
    public boolean isRunOnDepHierarchy() {
        return runOnDepHierarchy;
    }
    public void setRunOnDepHierarchy(boolean runOnDepHierarchy) {
        this.runOnDepHierarchy = runOnDepHierarchy;
        setDirty();
    }
    
    /**
     * Default strategy when nothing else is set.
     */
    private String executionStrategy = QUEUE_REQUESTS;
    public String getExecutionStrategy() {
        return executionStrategy;
    }
    public void setExecutionStrategy(String executionStrategy) {
        // Only exact, case-sensitive matches are accepted. The list holds no null, so null is
        // rejected too, with the message "null is not a recognized execution strategy".
        if (VALID_STRATEGIES_LIST.contains(executionStrategy)) {
            this.executionStrategy = executionStrategy;
            setDirty();
        } else {
            throw new IllegalArgumentException(executionStrategy + " is not a recognized execution strategy");
        }
    }
    
    /**
     * These three checks compare the stored string with each constant through equals.
     */
    public boolean isWaitForWorkflows() {
        return WAIT_FOR_WORKFLOW.equals(executionStrategy);
    }
    
    public boolean isParallelWait() {
        return PARALLEL_WAIT.equals(executionStrategy);
    }
    
    public boolean isQueueRequests() {
        return QUEUE_REQUESTS.equals(executionStrategy);
    }
    
    /**
     * Create a copy of this stepConfig.
     */
    public StepConfig duplicate() {
        // The copy builds its own property map through setProperty, so the two configs share no
        // map.
        RunDependencyWorkflowsStepConfig result = 
            new RunDependencyWorkflowsStepConfig(getWorkflowName());
        duplicateCommonAttributes(result);
        
        String[] names = getPropertyNames();
        for (String name2 : names) {
            result.setProperty(name2, getProperty(name2));
        }
        // The copy goes through the validating setter, so a strategy that is not in the list makes
        // duplicate throw.
        result.setExecutionStrategy(getExecutionStrategy());
        result.setFailIfNotFound(isFailIfNotFound());
        result.setRunOnDepHierarchy(isRunOnDepHierarchy());
        result.setEnvironmentName(getEnvironmentName());
        
        
        return result;
    }
    
    /**
     * Returns the environment names of the active workflow named by workflowName,
     * or null if no such workflow exists.
     * @throws PersistenceException
     */
    public String[] getEnvironmentsForWorkflow() throws PersistenceException {   
        String[] result = null;
        Workflow workflow = null;
        
        // Does a linear scan of the active workflows and takes the first one with the same name. A
        // null workflowName matches none, so the method returns null.
        Workflow[] workflows = WorkflowFactory.getInstance().restoreAllActive();

        for (Workflow tempWorkflow : workflows) {
            if (tempWorkflow.getName().equals(workflowName)) {
                workflow = tempWorkflow;
                break;
            }
        }
        
        if (workflow != null){
            ServerGroup[] environments = workflow.getServerGroupArray();
            List<String> envNames = new ArrayList<String>();
            
            for (ServerGroup environment : environments) {
                envNames.add(environment.getName());
            }

            // A workflow found with no server groups gives an empty array; a workflow not found
            // gives null.
            result = envNames.toArray(new String[0]);
        }
    
        return result;
    }
     
}
