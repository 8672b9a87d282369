package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.commons.dag.Graph;
import com.torrotix.commons.dag.Vertex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A Helper class for linking workflow properties, setting default and selected values, and validating 
 * selected property values for use in Workflow Launchers. 
 * 
 */
public class WorkflowUserOverrideablePropertyHelper {

    //**********************************************************************
    // PRIVATE CLASS:  VertexDepthComparator
    //**********************************************************************
    private static class VertexDepthComparator<T> implements Comparator<Vertex<T>>, Serializable {
        private static final long serialVersionUID = 1L;

        public VertexDepthComparator() {
            // nothing
        }
        
        @Override
        public int compare(Vertex<T> o1, Vertex<T> o2) {
            // Orders vertices by ascending depth as computed by the graph. Collections.sort is
            // stable, so vertices of equal depth keep the graph's array order.
            return Integer.valueOf(o1.getDepth() - o2.getDepth());
        }
    }
    
    
    //**********************************************************************
    // PRIVATE STATIC
    //**********************************************************************
    private static Logger log = Logger.getLogger(WorkflowUserOverrideablePropertyHelper.class);

    
    //**********************************************************************
    // DATAMEMBERS
    //**********************************************************************
    private Workflow workflow;
    private BuildLife buildLife;
    private ServerGroup environment;
    
    
    //**********************************************************************
    // CONSTRUCTORS
    //**********************************************************************
    /**
    * Creates a new WorkflowUserOverrideablePropertyHelper
    */
    public WorkflowUserOverrideablePropertyHelper(Workflow workflow) {
        this.workflow = workflow;
    }
    
    
    //**********************************************************************
    // GETTERS / SETTERS
    //**********************************************************************
    
    public Workflow getWorkflow() {
        return workflow;
    }
    
    public Project getProject() {
        return getWorkflow().getProject();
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
    
    
    //**********************************************************************
    // PUBLIC METHODS
    //**********************************************************************
    public Set<WorkflowProperty> getRootWorkflowProperties() {
        // A root is a property with no input properties. The set is a HashSet, so its order is
        // unspecified.
        Set<WorkflowProperty> rootProps = new HashSet<WorkflowProperty>();
        
        for (WorkflowProperty prop : getWorkflow().getPropertyArray()) {
            if (prop.getInputProperties().isEmpty()) {
                rootProps.add(prop);
            }
        }
        
        return rootProps;
    }
    
    /**
     * Given a set of property names, returns a set of equivalent properties whose iteration order
     * matches the order of the property names in their set.
     * 
     * @param propertyNames the set of property names, which must have a deterministic order, e.g. TreeSet
     * @return an equivalent set of properties
     * @throws IllegalArgumentException if any of the property names is unknown
     */
    public Set<WorkflowProperty> getPropertiesWithNames(Set<String> propertyNames) {
        // A LinkedHashSet keeps the properties in the same order as the names were iterated.
        Set<WorkflowProperty> props = new LinkedHashSet<WorkflowProperty>();
        
        for (String name : propertyNames) {
            WorkflowProperty prop = getWorkflow().getProperty(name);
            if (prop == null) {
                // An unknown name aborts the whole lookup, and no partial set is returned.
                throw new IllegalArgumentException("Unknown property name " + name);
            }
            
            props.add(prop);
        }
        
        return props;
    }
    
    /**
     * Checks to make sure there are no loops in the property graph for a proposed set of new inputs.
     * @param prop The WorkflowProperty that has had its input properties changed.
     * @param newInputProps the proposed input properties of prop
     * @throws IllegalArgumentException if a circular dependency is found.
     */
    public void checkForCyclic(WorkflowProperty prop, Set<WorkflowProperty> newInputProps) {
        Graph<WorkflowProperty> propGraph = createPropertyGraph();
        Vertex<WorkflowProperty> vertex;
        
        // The graph is built fresh from the workflow's current properties, so edits made here
        // never touch the workflow. Parents that are no longer inputs lose their arc first. This
        // stops a stale arc from producing a false cycle.
        if (propGraph.contains(prop)) {
            vertex = propGraph.getVertex(prop);
            for (Vertex<WorkflowProperty> parentVertex : vertex.getIncomingArcsVertexArray()) {
                if (!newInputProps.contains(parentVertex.getData())) {
                    parentVertex.removeArcTo(vertex);
                }
            }
        } else {
            vertex = propGraph.createVertex(prop);
        }
        
        for (WorkflowProperty parentProp : newInputProps) {
            Vertex<WorkflowProperty> parentVertex = propGraph.getVertex(parentProp);
            if (!parentVertex.isImmediateChild(vertex)) {
                try {
                    // addArcTo signals a cycle with IllegalArgumentException. It is rethrown with
                    // both property names so the message identifies the loop.
                    parentVertex.addArcTo(vertex);
                }
                catch (IllegalArgumentException e) {
                    String msg = "Circular references found with " + parentProp.getName() 
                            + " and " + prop.getName();
                    throw new IllegalArgumentException(msg, e);
                }
            }
        }
    }

    /**
     * Validates property values based on user selected property values.
     * @param name2SelectedValue the user selected property values.
     * @return a map of validation errors, keyed by property name
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> validateSelectedPropertyValues(Map<String, String> name2SelectedValue) {
        Map<String, String> prop2Message = new HashMap<String, String>();
        
        //remove any hidden values from the submitted map
        Set<String> overridablePropNames = new HashSet<String>();
        for (WorkflowProperty prop : getWorkflow().getUserOverridablePropertyArray()) {
            overridablePropNames.add(prop.getName());
        }
        // This trims the caller's own map, because keySet() is a live view. Any submitted name
        // that is not user-overridable is dropped before validation, so it can never reach the
        // result.
        name2SelectedValue.keySet().retainAll(overridablePropNames);
        
        for (WorkflowProperty prop : linearizeProperties()) {
            String propName = prop.getName();
            String currentValue = name2SelectedValue.get(propName);
            Object scriptedState = null;
            if (prop.isScriptedValue()) {
                scriptedState = calculateFieldState(prop, name2SelectedValue);
            }
            //scripted, empty which will not be submitted, remove value
            if (prop.isScriptedValue() && isEmpty(scriptedState)) {
                name2SelectedValue.remove(propName);
                continue;
            }
            //checkboxes that are not submitted will be considered false -- persist this to map
            else if (prop.getType().isCheckbox()) {
            	// An absent checkbox is stored as "false", since Boolean.valueOf(null) is false.
            	// Only a case-insensitive "true" becomes "true".
            	name2SelectedValue.put(propName, Boolean.valueOf(currentValue).toString());
            	continue;
            	
            //if the property is required, there should be a non empty value for the value
            } else if (prop.isRequired() && (currentValue == null || currentValue.length() == 0)) {
                prop2Message.put(propName, propName + " is a required field");
                continue;
            }
            //only validate those fields that we expect to be submitted
            if (prop.getType().isMultiValued() && prop.isJobExecutionValue()) {
                continue;
            }
            if (!prop.getType().isMultiValued()) {
                continue;
            }
            //for multi valued properties, validate that the allowed values contains the submitted values
            Set<String> selectedValues = new HashSet<String>();
            if (prop.getType().isMultiSelect()) {
                // Runs of commas count as one separator, so "a,,b" gives {"a","b"}. A leading
                // comma still yields an empty piece: ",a" gives {"", "a"}, and "" must then be an
                // allowed value.
                if (currentValue != null) {
                    Collections.addAll(selectedValues, currentValue.split(",+"));  // allow one or many commas
                }
            }
            else {
                selectedValues.add(currentValue);
            }
            
            Set<String> allowedValues = new HashSet<String>();
            // For scripted properties, the allowed values are the list computed by
            // calculateFieldState above. Otherwise they are the statically configured ones. With
            // neither, the set is empty and any selection is rejected.
            if (prop.isScriptedValue() && !isEmpty(scriptedState)) {
                allowedValues.addAll((Collection<String>) scriptedState);
            } 
            else if (!isEmpty(prop.getAllowedValues())) {
                Collections.addAll(allowedValues, prop.getAllowedValues());
            }
            
            if (!allowedValues.containsAll(selectedValues)) {
                prop2Message.put(propName, currentValue + " is not an allowed value");
            } 
        }
        
        //again remove any hidden values from the submitted map -- unchanged and derived values can be re-added
        name2SelectedValue.keySet().retainAll(overridablePropNames);
        
        return prop2Message;
    }
    
    /**
     * Calculates the state of each property. This will also update each property
     * map entry so that it matches the calculated state of the property. This
     * can be used to re-initalize the state of all fields.
     * 
     * @param name2SelectedValue the currently selected values for each property
     * @return map of property states
     */
    public Map<String, Object> calculateAllFieldStates(Map<String, String> name2SelectedValue) {
        Map<String, Object> name2State = new HashMap<String, Object>();
        
        // Properties are evaluated in ascending depth order. Each calculation may change
        // name2SelectedValue, and those changes are visible to the properties evaluated after it.
        for (WorkflowProperty prop : linearizeProperties()) {
            String propName = prop.getName();
            Object state = calculateFieldState(prop, name2SelectedValue);
            
            name2State.put(propName, state);
        }
        
        return name2State;
    }
    
    /**
     * Calculates the state of each dependent property. This will also update each property
     * map entry so that it matches the calculated state of the property.
     * 
     * @param sourceProperties the set of properties that are the source of derived properties
     * @param name2SelectedValue the currently selected values for each property
     * @return map of property states
     */
    public Map<String, Object> calculateFieldStatesForDerivedProperties(Set<WorkflowProperty> sourceProperties, Map<String, String> name2SelectedValue) {
        Map<String, Object> name2State = new HashMap<String, Object>();
        // Only properties reachable from the sources are recalculated. The sources' own entries in
        // the map are left as given.
        List<WorkflowProperty> props = linearizePropertiesDerivedFromChangedProperties(sourceProperties);
        
        for (WorkflowProperty prop : props) {
            String propName = prop.getName();
            Object state = calculateFieldState(prop, name2SelectedValue);
            
            name2State.put(propName, state);
        }
        
        return name2State;
    }
    
    // creates the helper used to evaluate scripted property values
    protected ScriptedWorkflowPropertyHelper getScriptedWorkflowPropertyHelper(WorkflowProperty prop,
            Map<String, String> name2SelectedValue) {
        ScriptedWorkflowPropertyHelper helper = new ScriptedWorkflowPropertyHelper();
        helper.setProperty(prop);
        helper.setWorkflow(getWorkflow());
        helper.setProject(getProject());
        helper.setBuildLife(getBuildLife());
        helper.setEnvironment(getEnvironment());
        // The script sees the live map, including entries already adjusted for earlier properties
        // in the same pass.
        helper.setCurrentlySelectedValues(name2SelectedValue);
        
        return helper;
    }

    // creates the helper used to evaluate job execution property values
    protected JobExecutionWorkflowPropertyHelper getJobExecutionWorkflowPropertyHelper(WorkflowProperty prop) {
        JobExecutionWorkflowPropertyHelper helper = new JobExecutionWorkflowPropertyHelper();
        helper.setProperty(prop);
        helper.setWorkflow(getWorkflow());
        helper.setProject(getProject());
        helper.setBuildLife(getBuildLife());
        helper.setEnvironment(getEnvironment());
        
        return helper;
    }

    /**
     * Calculates a field's value and currently selected value based on the
     * field type and inputs.
     * 
     * @param prop the property 
     * @param name2SelectedValue the currently selected values for each property
     * @return the value of this property
     */
    @SuppressWarnings("unchecked")
    protected Object calculateFieldState(WorkflowProperty prop, Map<String, String> name2SelectedValue) {
        Object result;
        
        String propName = prop.getName();
        String currentValue = name2SelectedValue.get(propName);  // property with values submitted
        boolean isMultiSelect = prop.getType().isMultiSelect();
        // This is true even when the key maps to null. In that case the stored default is not
        // written over below.
        boolean hasUserSelectedValue = name2SelectedValue.containsKey(propName);

        if (prop.isScriptedValue()) {
            ScriptedWorkflowPropertyHelper helper = getScriptedWorkflowPropertyHelper(prop, name2SelectedValue);
            
            try {
                if (prop.getType().isMultiValued()) {
                    result = Collections.unmodifiableList(Arrays.asList(helper.determineAllowedValues()));
                } else if (prop.getType().isCheckbox()) {
                    result = helper.getBooleanValue();
                } else {
                    result = helper.getTextValue();
                }

            	// When a script yields null or no allowed values, any previous selection for this
            	// property is discarded.
            	if (result == null || (Collection.class.isInstance(result) && ((Collection<String>)result).isEmpty())) {
            	    name2SelectedValue.remove(propName);
            	}
            } catch (Exception e) {
                // Script failures are returned as the field state rather than thrown. This lets
                // the remaining properties still be calculated.
                result = new Exception("Error determining scripted workflow property value for '" + prop.getName()
                        + "': " + e.getMessage(), e);
            }
        } else if (prop.isJobExecutionValue()) {
            JobExecutionWorkflowPropertyHelper helper = getJobExecutionWorkflowPropertyHelper(prop);

            try {
                if (prop.getType().isMultiValued()) {
                    result = Collections.unmodifiableList(Arrays.asList(helper.getTextValues()));
                } else if (prop.getType().isCheckbox()) {
                    result = helper.getBooleanValue();
                } else {
                    result = helper.getTextValue();
                }
            } catch (Exception e) {
                // As with scripted values, the exception is returned as the state instead of being
                // thrown.
                result = e; // the exception is returned as the field state
            }
        } else {
            String textValue = prop.getPropertyValue() == null ? null : prop.getPropertyValue().getValue();
            
            if (prop.getType().isMultiValued()) {
                result = Collections.unmodifiableList(Arrays.asList(prop.getAllowedValues()));
                // The configured value is only used as the initial selection when the caller
                // supplied no entry for this property.
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }

            } else if (prop.getType().isCheckbox()) {
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }
                result = textValue == null ? null : Boolean.valueOf(textValue);

            } else {
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }
                // The returned state is "" for an unset text value, while the map entry is left as
                // null.
                result = textValue == null ? "" : textValue;
            }
        }
        
        // if multi-valued property, execute and process the values
        if (prop.getType().isMultiValued()) {
            // get currently selected values
            Set<String> currentValues = new HashSet<String>();
            if (currentValue != null) {
                if (isMultiSelect) {
                    // Here the split is on single commas, so "a,,b" gives {"a","","b"}. The blank
                    // is removed just below.
                    Collections.addAll(currentValues, currentValue.split(","));
                } else {
                    currentValues.add(currentValue);
                }
            } else if (prop.isScriptedValue()) {
                // When nothing is selected yet, a scripted multi-valued property takes its default
                // selection from the script.
                ScriptedWorkflowPropertyHelper helper = getScriptedWorkflowPropertyHelper(prop, name2SelectedValue);
                
                String[] selectedValues = helper.getTextValues();
                Collections.addAll(currentValues, selectedValues);
            }
            // remove blanks and nulls
            currentValues.remove("");
            currentValues.remove(null);
            
            if (result instanceof List) {
                // remove any selected values that aren't in the resultant set of allowed values.
                List<String> allowedValues = (List<String>) result;
                // Selections no longer offered are dropped. For example, selected {"a","c"} with
                // allowed ["a","b"] leaves {"a"}.
                currentValues.retainAll(allowedValues);
                // currentValues is a HashSet, so the order of the joined values is unspecified. An
                // empty set joins to null, which removes the entry instead of storing "".
                String newValue = join(currentValues, ",");
                if (newValue == null) {
                    name2SelectedValue.remove(propName);
                } else {
                    name2SelectedValue.put(propName, newValue);
                }
            } else if (result instanceof Throwable){
                // If the result of determining the allowance value resulted in an exception, then
                // do nothing as we don't want to blank out selected values when there is an error
            }
        }
        
        return result;
    }

    protected List<WorkflowProperty> linearizePropertiesDerivedFromChangedProperties(Set<WorkflowProperty> changedProperties) {
        Graph<WorkflowProperty> propGraph = createPropertyGraph();
        List<WorkflowProperty> orderedProcessProps = createDepthSortedList(propGraph);
        Set<WorkflowProperty> processProps = new HashSet<WorkflowProperty>();
        
        for (WorkflowProperty prop : changedProperties) {
            processProps.addAll(getDescendents(propGraph, prop));
        }
        
        // retainAll keeps the depth order of the full list. The changed properties themselves are
        // only included if they also descend from another changed property.
        orderedProcessProps.retainAll(processProps);
        
        return Collections.unmodifiableList(orderedProcessProps);
    }

    protected List<WorkflowProperty> linearizeProperties() {
        Graph<WorkflowProperty> propGraph = createPropertyGraph();
        List<WorkflowProperty> orderedProcessProps = createDepthSortedList(propGraph);
        
        return Collections.unmodifiableList(orderedProcessProps);
    }
    
    protected String join(Collection<String>collection, String joinString) {
        // Returns null rather than "" for an empty collection. calculateFieldState relies on this
        // to remove the map entry.
        if (collection.isEmpty()) {
            return null;
        }
                
        StringBuilder joinedValue = new StringBuilder();
        boolean first = true;
        
        for (String s : collection) {
            if (!first) {
                joinedValue.append(joinString);
            }
            joinedValue.append(s);
            first = false;
        }
        
        return joinedValue.toString();
    }
    
    @SuppressWarnings("rawtypes")
    boolean isEmpty(Object object) {
        // && binds tighter than ||, so this reads as null, or an empty object array, or an empty
        // collection.
        return object == null 
        		|| object.getClass().isArray() && ((Object[]) object).length == 0
                || Collection.class.isInstance(object) && ((Collection) object).isEmpty();
    }
	
	protected Graph<WorkflowProperty> createPropertyGraph() {
        WorkflowProperty[] allProps = getWorkflow().getPropertyArray();
        Graph<WorkflowProperty> propGraph = new Graph<WorkflowProperty>();
        
        // create graph vertexes
        for (WorkflowProperty prop : allProps) {
            propGraph.createVertex(prop);
        }
        
        // link inputs to dependent properties
        for (WorkflowProperty prop : allProps) {
            for (String propName : prop.getInputProperties()) {
                // Arcs run from each input property to the property that reads it. This makes the
                // outgoing arcs of a vertex its direct dependents.
                propGraph.addArc(getWorkflow().getProperty(propName), prop);
            }
        }
        
        // update all vertex depths
        propGraph.updateAllVerticesDepth();
        
        return propGraph;
    }
	
	protected Set<WorkflowProperty> getDescendents(Graph<WorkflowProperty> props, WorkflowProperty prop) {
	    Set<WorkflowProperty> result = new HashSet<WorkflowProperty>();
	    
	    collectDescendents(props, prop, result);
	    
	    return result;
	}
	
	void collectDescendents(Graph<WorkflowProperty> props, WorkflowProperty prop, Set<WorkflowProperty> result) {
	    // recursively collect all descendants
	    for (Vertex<WorkflowProperty> child : props.getVertex(prop).getOutgoingArcsVertexArray()) {
	        WorkflowProperty childProp = child.getData();
	        // The add() check visits each descendant once, even when it is reachable along several
	        // paths.
	        if (result.add(childProp)) {
	            // recurse to the new props descendants
	            collectDescendents(props, childProp, result);
	        }
	    }
	}
	
    <T> List<T> createDepthSortedList(Graph<T> graph) {
        List<Vertex<T>> sortedVertexList = new ArrayList<Vertex<T>>();
        
        Collections.addAll(sortedVertexList, graph.getVertexArray());
        
        Collections.sort(sortedVertexList, new VertexDepthComparator<T>());
        
        List<T> result = new ArrayList<T>();
        
        for (Vertex<T> vert : sortedVertexList) {
            // Only the vertex data is kept. The returned list is a new ArrayList, which the
            // linearize methods then filter or wrap.
            result.add(vert.getData());
        }
        
        return result;
    }
}
