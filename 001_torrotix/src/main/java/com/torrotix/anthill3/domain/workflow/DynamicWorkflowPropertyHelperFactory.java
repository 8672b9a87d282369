package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;

public class DynamicWorkflowPropertyHelperFactory {
    public DynamicWorkflowPropertyHelperFactory() {
    }
    
    /**
     * Picks the helper by value kind, then hands it the property and run context. The scripted
     * check comes first, so it wins if both flags are set. A property with neither flag throws
     * IllegalArgumentException.
     */
    public DynamicWorkflowPropertyHelper create(WorkflowProperty property, Project project, Workflow workflow, 
            ServerGroup environment, BuildLife buildlife) {
        DynamicWorkflowPropertyHelper result = null;
        
        // if the property value is a script
        if (property.isScriptedValue()) {
            result = new ScriptedWorkflowPropertyHelper();
        }
        // if the property value is a job execution
        else if (property.isJobExecutionValue()) {
            result = new JobExecutionWorkflowPropertyHelper();
        }
        else {
            throw new IllegalArgumentException("Property " + property.getName() + " has an invalid value type");
        }
        
        // add some state to the new value evaluator
        result.setProperty(property);
        result.setBuildLife(buildlife);
        result.setEnvironment(environment);
        result.setProject(project);
        result.setWorkflow(workflow);
        
        // return the generated instance of the workflow property evaluator
        return result;
    }
}
