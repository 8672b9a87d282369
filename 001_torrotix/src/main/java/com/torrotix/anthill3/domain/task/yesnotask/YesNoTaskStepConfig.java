package com.torrotix.anthill3.domain.task.yesnotask;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.task.yesno.CreateYesNoTaskStep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This plug-in definition simply has to be a step config. When executing this step, the task
 * should be created and the step should complete.
 */
public class YesNoTaskStepConfig
    extends StepConfig {
    
    private static final long serialVersionUID = -571260746148213155L;

    //**********************************************************************************************
    // Fields
    //**********************************************************************************************

    /**
     * The text of the question to display. This question text can make use of properties
     * specified in the name/value map below.
     */
    protected String questionTemplate = null;

    /**
     * Transient cache of the workflow. workflowHandle is what gets persisted, and getWorkflow
     * reloads from it on first use.
     */
    private transient Workflow workflow = null;
    protected Handle workflowHandle = null;

    /**
     * This script determines which workflow to execute when the answer to the Yes/No question
     * is "yes". If workflowScript is set, then workflow is ignored and vice versa.
     */
    protected String workflowScript = null;

    /**
     * The role of the user that should be asked this question.
     */
    private transient Role role = null;

    /**
     * Persisted field maintaining the ref to the role.
     */
    protected Handle roleHandle = null;

    /**
     * This script determines the role that answers the Yes/No question. If roleScript is
     * set, then role is ignored and vice versa.
     */
    protected String roleScript = null;

    private transient ServerGroup serverGroup = null;
    protected Handle serverGroupHandle = null;

    protected String serverGroupScript = null;

    /**
     * The name/value map that is a set of property name/property value pairs that can be
     * used by the step in several ways. One use is to form a question that is asked of
     * the user every time this step executes. Another is to define properties for a 
     * sub-workflow if the parent/child step type is used.
     */
    private Map<String, String> name2property = new HashMap<String, String>();
    
    //**********************************************************************************************
    // Code
    //**********************************************************************************************

    /**
     * Default constructor.
     */
    public YesNoTaskStepConfig() {
        super(null);
    }

    /**
     * Default constructor for isNew flag.
     */
    protected YesNoTaskStepConfig(boolean isNew) {
        super(isNew);
    }
    
    //**********************************************************************************************
    // Code
    //**********************************************************************************************
    
    /*
     * (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        CreateYesNoTaskStep result = new CreateYesNoTaskStep(this);

        this.copyCommonStepAttributes(result);

        return result;
    }

    /**
     * Set the role to which the Yes/No question will be displayed and asked. This can be
     * set a specific role, or it can be computed using a script.
     * 
     * @param role The role to set.
     */
    public void setRole(Role role) {
        // A role and a role script are alternatives, and one must be present. Null is accepted
        // only when a script is already set.
        if (role == null && roleScript == null) {
            throw new NullPointerException("Yes/No Task must have a Role");
        }

        this.setDirty();
        this.role = role;
        if (role == null) {
            this.roleHandle = null;
        }
        else {
            this.roleHandle = new Handle(role);
            // Choosing a role clears the script. setRoleScript(null) does not call back into
            // setRole, so there is no loop.
            this.setRoleScript(null);
        }
    }

    /**
     * Get the role which will answer the Yes/No task question.
     * 
     * @return The role which answers the question.
     */
    public Role getRole() {
        // The role is loaded from the handle on the first call and kept. Code that sets roleHandle
        // directly leaves role null, so it is loaded here.
        if (role == null && roleHandle != null) {
            role = (Role) roleHandle.dereference();
        }
        return role;
    }
    
    /**
     * Get the script that returns the name of a role which answers the Yes/No question. This 
     * is just the single role name, evaluated on the server.
     * 
     * @return The script which returns the role name for the question.
     */
    public String getRoleScript() {
        return roleScript;
    }

    /**
     * Set the role script. This is just the script that returns the role name of the role that
     * answers the question.
     * 
     * @param roleScript The script returning the role name that answers the question.
     */
    public void setRoleScript(String roleScript) {
        // The script is stored before setRole(null) runs, because setRole throws on null unless
        // roleScript is already non-null.
        this.roleScript = roleScript;
        this.setDirty();
        if (roleScript != null) {
            this.setRole(null);
        }
    }

    /**
     * Set the question text associated with this task. This is the question that will be
     * asked of the user.
     * 
     * @param questionText The text of the question asked of the user for this step.
     */
    public void setQuestionTemplate(String questionText) {
        this.setDirty();
        this.questionTemplate = questionText;
    }

    /**
     * Get the question template, which may contain properties to be substituted.
     * 
     * @return The question template text.
     */
    public String getQuestionTemplate() {
        return questionTemplate;
    }

    /**
     * Set the workflow that will be executed if the answer is "yes".
     */
    public void setWorkflow(Workflow workflow) {
        // A workflow and a workflow script exclude each other, so a non-null workflow clears the
        // script. Passing null clears the workflow without marking the config dirty.
        if (workflow != null) {
            setDirty();
            setWorkflowScript(null);
        }

        this.workflow = workflow;
        this.workflowHandle = Handle.valueOf(workflow);
    }

    /**
     * Get the workflow that will be executed if the answer is "yes".
     */
    public Workflow getWorkflow() {
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }

        return workflow;
    }

    /**
     * Get the serverGroup that the YesNoTask will be executed against.
     */
    public ServerGroup getServerGroup() {
        if (serverGroup == null && serverGroupHandle != null) {
            serverGroup = (ServerGroup) serverGroupHandle.dereference();
        }

        return serverGroup;
    }

    /**
     * Set the serverGroup that the YesNoTask will be executed against.
     */
    public void setServerGroup(ServerGroup serverGroup) {
        // Same exclusion as for the workflow. A null group also drops the handle.
        if (serverGroup != null) {
            setDirty();
            setServerGroupScript(null);
        }

        this.serverGroup = serverGroup;
        this.serverGroupHandle = (serverGroup != null) 
            ? new Handle(serverGroup) 
            : null;
    }

    /**
     * Add a property to the name/value pair map.
     * 
     * @param name The property name.
     * @param value The property value.
     */
    public void setProperty(String name, String value) {
        // Overwrites any earlier value stored under the same name.
        this.setDirty();
        this.name2property.put(name, value);
    }

    /**
     * Set the name/value pair map that will be associated with the step. This can be used
     * in several ways. In one use, when the step is executed, the question to be asked can 
     * be a templated entity. It can contain variables in it that will be replaced with 
     * pieces of the name/value map. In another use, when an execution occurs where a 
     * sub-workflow is spawned, this name/value map is the set of properties associated with
     * the newly spawned workflow.
     * 
     * @param map A set of of string name/value pairs.
     */
    public void setPropertyMap(String[] map) {
        this.setDirty();
        // Replaces the whole map. Entries without '=' are dropped, and only the first '=' splits:
        // "a=b=c" gives name "a" and value "b=c", and "=x" gives an empty name. A repeated name
        // keeps its last value.
        this.name2property = new HashMap<String, String>();
        if (map != null) {
            for (String element : map) {
                String[] nameValue = element.split("=", 2);
                if (nameValue.length == 2) {
                    String name = nameValue[0];
                    String value = nameValue[1];
                    this.name2property.put(name, value);
                }
            }
        }
    }

    /**
     * Get a property from the name/value map.
     * 
     * @param name The name of the property to retrieve.
     * @return The value associated with the property or null if not found.
     */
    public String getProperty(String name) {
        return this.name2property.get(name);
    }

    /**
     * Get a list of property names from the name/value map.
     * 
     * @return The list of property names.
     */
    public String[] getPropertyNames() {
        Set<String> keySet = this.name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        // Sorted, so exports and duplicates list properties in a stable order.
        Arrays.sort(result);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {

        YesNoTaskStepConfig result = new YesNoTaskStepConfig();
        duplicateCommonAttributes(result);

        result.setQuestionTemplate(this.getQuestionTemplate());
        // The script is copied before the role so that setRole(null) is accepted for a config that
        // uses a script. With neither set, setRole throws and the config cannot be duplicated.
        result.setRoleScript(this.getRoleScript());
        result.setRole(this.getRole());
        result.setWorkflow(this.getWorkflow());
        result.setWorkflowScript(this.getWorkflowScript());
        result.setServerGroup(this.getServerGroup());
        result.setServerGroupScript(this.getServerGroupScript());

        String[] names = this.getPropertyNames();
        for (String name : names) {
            result.setProperty(name, this.getProperty(name));
        }

        return result;
    }

    /**
     * Get the script object for the workflow used by this step.
     */
    public String getWorkflowScript() {
        return workflowScript;
    }

    /**
     * Set the workflow script used by this step.
     */
    public void setWorkflowScript(String workflowScript) {
        // A non-null script clears the workflow. A null script leaves the workflow as it is and
        // does not mark the config dirty.
        if (workflowScript != null) {
            setDirty();
            setWorkflow(null);
        }

        this.workflowScript = workflowScript;
    }

    /**
     * Get the serverGroupScript applied to this step.
     */
    public String getServerGroupScript() {
        return serverGroupScript;
    }

    /**
     * Set the serverGroupScript that should be applied to this step.
     */
    public void setServerGroupScript(String serverGroupScript) {
        if (serverGroupScript != null) {
            setDirty();
            setServerGroup(null);
        }
        this.serverGroupScript = serverGroupScript;
    }

}
