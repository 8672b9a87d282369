/*
 * Configures a CreateWorkflowChoiceTaskStep: a question template, the workflow choices, each
 * workflow's environment given as a map or a script, a role or role script that says who answers,
 * and name/value properties. A role and a role script exclude each other, because setting either
 * to non-null clears the other. The role is persisted as a Handle and dereferenced lazily, and the
 * transient project is read from the job config on first use. buildStep hands this config to the
 * new step, and duplicate copies every setting onto a fresh config.
 */
package com.torrotix.anthill3.domain.task.choice;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.task.choice.CreateWorkflowChoiceTaskStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user task.
 */
public class WorkflowChoiceTaskStepConfig extends StepConfig {
    private static final long serialVersionUID = 1L;

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private transient Project project = null;
    
    protected String questionTemplate = null;
    private Set<Workflow> workflowSet = new HashSet<Workflow>();
    private String workflow2EnvironmentScript = null;
    private Map<Workflow, ServerGroup> workflow2environmentMap = new HashMap<Workflow, ServerGroup>();
    
    /** to whom to associate this user request */
    private transient Role role = null;
    /**
     * Being non-transient, the handle is what survives serialization; getRole rebuilds the
     * transient role from it.
     */
    private Handle roleHandle = null;
    /** Script that resolves the role */
    protected String roleScript = null;
    /** Map of Properties to give values */
    private Map<String, String> name2property = new HashMap<String, String>();
    
    
    public WorkflowChoiceTaskStepConfig() {
        super(null);
    }
    
    protected WorkflowChoiceTaskStepConfig(boolean isNew) {
        super(isNew);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        CreateWorkflowChoiceTaskStep result = 
                new CreateWorkflowChoiceTaskStep(this);

        // Copies the attributes shared by all step configs from this config onto the new step.
        copyCommonStepAttributes(result);
        
        return result;
    }

    public void setRole(Role role) {
        // A null role is accepted only when a role script is set. setRoleScript relies on this
        // when it calls setRole(null) after storing its non-null script.
        if (role == null && roleScript == null) {
            throw new NullPointerException("Workflow Choice Task must have a Role");
        }
        
        setDirty();
        this.role = role;
        if (role == null) {
            roleHandle = null;
        }
        else {
            roleHandle = new Handle(role);
            // Clearing the script is safe from recursion, because setRoleScript(null) does not
            // call back into setRole.
            setRoleScript(null);
        }
    }
    
    public Role getRole() {
        if (role == null && roleHandle != null) {
            // Caches the dereferenced role so later calls skip the handle lookup.
            role = (Role) roleHandle.dereference();
        }
        return role;
    }
    
    /**
     * Return the roleScript
     */
    public String getRoleScript() {
        return roleScript;
    }

    public void setRoleScript(String roleScript) {
        // The script must be assigned before setRole(null) runs. Otherwise that call would see the
        // old, possibly null, script and throw.
        this.roleScript = roleScript;
        setDirty();
        if (roleScript != null) {
            setRole(null);
        }
    }
    
    public void setQuestionTemplate(String questionTemplate) {
        setDirty();
        this.questionTemplate = questionTemplate;
    }

    public String getQuestionTemplate() {
        return questionTemplate;
    }
    
    public Project getProject() {
        if (project == null) {
            // Cached, and since the field is transient it is fetched again from the job config
            // after deserialization.
            project = getJobConfig().getProject();
        }
        return project;
    }

    /**
     * Sets/Adds a possible workflow option for user choice.
     */
    public void setWorkflowChoice(Workflow workflow) {
        if (!getProject().equals(workflow.getProject())) {
            throw new IllegalArgumentException("The workflow to set must be on this project.");
        }
        // The config is marked dirty only when the set actually gains the workflow, and likewise
        // on removal below.
        if (workflowSet.add(workflow)) {
            setDirty();
        }
    }

    /**
     * Remove a possible workflow option for user choice.
     */
    public void removeWorkflowChoice(Workflow workflow) {
        if (workflowSet.remove(workflow)) {
            setDirty();
        }
    }
    
    /**
     * Determine whether a workflow option is in the possible workflows list
     */
    public boolean isWorkflowChoice(Workflow workflow) {
        return workflowSet.contains(workflow);
    }
    
    /**
     * Clears the workflow choice set.
     */
    public void clearWorkflowChoices() {
        setDirty();
        workflowSet.clear();
        workflow2environmentMap.clear();
    }
    
    /**
     * Gets an array containing all the possible workflow options for the user to choose.
     */
    public Workflow[] getWorkflowChoices() {
        // Copies the set into a list and then into an array sorted by name, so callers get a fresh
        // array in a stable order.
        List workflowList = new ArrayList();

        Iterator iter = workflowSet.iterator();
        
        Workflow workflow;
        while (iter.hasNext()) {
            workflow = (Workflow)iter.next();
            workflowList.add(workflow);
        }
        
        Workflow[] workflows = (Workflow[]) workflowList.toArray(new Workflow[workflowList.size()]);

        Arrays.sort(workflows, new Persistent.NameComparator());
        
        return workflows;
    }
    
    public String getWorkflow2EnvironmentScript() {
        return workflow2EnvironmentScript;
    }
    
    public void setWorkflow2EnvironmentScript(String string) {
        setDirty();
        
        workflow2EnvironmentScript = string;
    }

    public ServerGroup getEnvironmentForWorkflow(Workflow workflow) {
        if (workflow == null) {
            return null;
        }

        return workflow2environmentMap.get(workflow);
    }
    
    public void setEnvironmentForWorkflow(Workflow workflow, ServerGroup environment) {
        // A null workflow is ignored without marking dirty, and a null environment removes the
        // workflow's entry instead of storing null.
        if (workflow != null) {
            setDirty();
            
            if (environment == null) {
                workflow2environmentMap.remove(workflow);
            }
            else {
                workflow2environmentMap.put(workflow, environment);
            }
        }
    }
    
    /**
     * Sets the property name/value pair
     */
    public void setProperty(String name, String value) {
        setDirty();
        name2property.put(name, value);
    }
    
    /**
     * Sets the property name/value pairs
     */
    public void setPropertyMap(String[] map) {
        setDirty();
        
        // Replaces the whole map, so a null array leaves the config with no properties.
        name2property = new HashMap<String, String>();
        if (map != null) {
            for (String element : map) {
                // Limit 2 splits only at the first "=": "a=b=c" gives name "a" and value "b=c",
                // and "a=" gives "a" with an empty value. An element with no "=" yields one part
                // and is skipped. A later duplicate name overwrites an earlier one.
                String[] nameValue = element.split("=", 2);
                if (nameValue.length == 2) {
                    String name = nameValue[0];
                    String value = nameValue[1];
                    name2property.put(name, value);
                }
            }
        }
    }
        
    /**
     * Gets the property value for the specified name
     */
    public String getProperty(String name) {
        return name2property.get(name);
    }
    
    /**
     * Gets the property names.
     */
    public String[] getPropertyNames() {
        Set keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        // Returns a fresh array in natural string order, and duplicate iterates in this order.
        Arrays.sort(result);
        
        return result;
    }
    
    /**
     * Create and return a copy of this StepConfig.
     * @return the new copied StepConfig
     */
    public StepConfig duplicate() {
        WorkflowChoiceTaskStepConfig result =
            new WorkflowChoiceTaskStepConfig();
    
        duplicateCommonAttributes(result);
        
        result.setQuestionTemplate(getQuestionTemplate());

        // a config using a role script has no role; setRole(null) would reject it
        if (getRole() != null) {
            result.setRole(getRole());
        }
        // Runs after setRole. A null script leaves the copied role in place, while a non-null
        // script clears it.
        result.setRoleScript(getRoleScript());
        
        for (Workflow workflow : workflowSet) {
            ServerGroup environment = workflow2environmentMap.get(workflow);
            // Writing the fields directly bypasses the project check in setWorkflowChoice. Only
            // environments for workflows in the choice set are copied, so map entries for other
            // workflows are not carried over.
            result.workflowSet.add(workflow);
            if (environment != null) {
                result.workflow2environmentMap.put(workflow, environment);
            }
        }
        
        // The environment script is copied separately from the map, so a duplicate keeps both ways
        // of choosing an environment.
        result.setWorkflow2EnvironmentScript(getWorkflow2EnvironmentScript());

        // Each property is copied by name through setProperty, so the new config gets its own map
        // entries.
        for (String name : getPropertyNames()) {
            result.setProperty(name, getProperty(name));
        }
        
        return result;
    }
}
