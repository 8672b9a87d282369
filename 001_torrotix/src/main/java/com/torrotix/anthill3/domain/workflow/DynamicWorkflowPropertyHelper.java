/*
 * Base class for computing a workflow property's value at run time. The caller first sets the
 * property and its project, workflow, build life and environment context through the setters, then
 * calls determineValue. determineValue picks one of the three abstract getters by the property's
 * type and turns the answer into one string, so subclasses only supply the raw value. An exception
 * from a getter is wrapped in a DynamicPropertyEvaluationException whose message names the
 * property by label, or by name when the label is null.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;

public abstract class DynamicWorkflowPropertyHelper {
    protected WorkflowProperty property;
    
    protected Project project;
    protected Workflow workflow;
    protected BuildLife buildLife;
    protected ServerGroup environment;

    public DynamicWorkflowPropertyHelper() {
    }
    
    public abstract String getTextValue() throws Exception;
    public abstract String[] getTextValues() throws Exception;
    public abstract Boolean getBooleanValue() throws Exception;

    public WorkflowProperty getProperty() {
        return property;
    }

    public void setProperty(WorkflowProperty property) {
        this.property = property;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public BuildLife getBuildLife() {
        return buildLife;
    }

    public void setBuildLife(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    public ServerGroup getEnvironment() {
        return environment;
    }

    public void setEnvironment(ServerGroup environment) {
        this.environment = environment;
    }
    
    /**
     * Requires the property to be set first, since its label, name and type are read before any
     * branch. A type that is not checkbox, text, text area, secure text, select or multi-select
     * falls through every branch and yields null.
     */
    public String determineValue() throws DynamicPropertyEvaluationException {
        String value = null;
        
        String label = property.getLabel();
        String name = property.getName();
        
        if (property.getType().isCheckbox()) {
            try {
                Boolean bool = getBooleanValue();
                // A null Boolean is treated as false, so a checkbox yields "true" or "false".
                value = String.valueOf((bool != null) ? bool : false );
            } catch (Exception e) {
                throw new DynamicPropertyEvaluationException("Error occurred evaluting property " 
                    + ((label != null) ? label : name) + ": " + e.getMessage(), e);
            }
        }
        else if (property.getType().isText() || property.getType().isTextArea() || property.getType().isTextSecure()) {
            try {
                value = getTextValue();
            } catch (Exception e) {
                throw new DynamicPropertyEvaluationException("Error occurred evaluting property " 
                    + ((label != null) ? label : name) + ": " + e.getMessage(), e);
            }
        }
        else if (property.getType().isMultiSelect() || property.getType().isSelect()) {
            try {
                String[] values = getTextValues();
                // Joins the values with commas and no spaces: {"a", "b"} gives "a,b", a single
                // value gives it unchanged and an empty array gives the empty string.
                StringBuilder valueBuilder = new StringBuilder();
                for (int v = 0; v < values.length; v++) {
                    valueBuilder.append(values[v]);
                    if (v < values.length - 1) {
                        valueBuilder.append(",");
                    }
                }
                
                value = valueBuilder.toString();
            } catch (Exception e) {
                throw new DynamicPropertyEvaluationException("Error occurred evaluting property " 
                    + ((label != null) ? label : name) + ": " + e.getMessage(), e);
            }
        }
        
        return value;
    }
}
