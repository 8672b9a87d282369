/*
 * Evaluates a workflow property's value script or allowed-values script at run time, checks the
 * property's type, and coerces the script result into a string, a string array or a boolean. Every
 * evaluation pairs each name in SCRIPT_PARAMS with the getScriptParams value at the same index and
 * runs the script through ScriptEvaluator as beanshell. Form selections, filtered to the
 * property's input properties by setCurrentlySelectedValues, are passed to the script as
 * currentInputValues. Scripts that read other properties therefore see them only after that setter
 * has been called.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.ScriptException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic property helper subclass that drives run-time evaluated workflow properties.
 * Dynamic property state is managed by its superclass.
 */
public class ScriptedWorkflowPropertyHelper extends DynamicWorkflowPropertyHelper {

    public static final String[] SCRIPT_IMPORTS = new String[] {};

    /**
     * The order must match getScriptParams entry by entry, because evaluateScript pairs the two by
     * index; a name with no matching value makes the loop throw ArrayIndexOutOfBoundsException.
     */
    public static final String[] SCRIPT_PARAMS = new String[] {"project", "workflow", "buildLife", "environment", "currentInputValues"};

    /**
     * Starts as an empty map, so scripts receive an empty currentInputValues if the setter is
     * never called.
     */
    private Map<String, String> currentlySelectedValues = new HashMap<String, String>();


    /**
     * Keep a list of the currently selected values from the form in case they refer to another property.
     * @param currentlySelectedValues The map of property names to their current values
     * @see com.torrotix.anthill3.domain.workflow.ScriptedWorkflowPropertyHelper#getCurrentlySelectedValues()
     */
    public void setCurrentlySelectedValues(Map<String, String> currentlySelectedValues) {
        // Keeps only the entries whose keys are input properties of this property; for example,
        // inputs [a] with selections {a=1, b=2} store {a=1}. Inputs with no selection are left out
        // rather than mapped to null.
        this.currentlySelectedValues = extractSubMap(currentlySelectedValues, getProperty().getInputProperties());
    }
    /**
     * @return An unmodifiable view of the selected values of the property's input properties
     * @see com.torrotix.anthill3.domain.workflow.ScriptedWorkflowPropertyHelper#setCurrentlySelectedValues(Map)
     */
    protected Map<String, String> getCurrentlySelectedValues() {
        return Collections.unmodifiableMap(this.currentlySelectedValues);
    }


    @Override
    public String getTextValue() throws ScriptException {
        // The type check runs before the script, so a mismatched property throws
        // IllegalArgumentException without evaluating anything.
        if (!WorkflowPropertyTypeEnum.TEXT.equals(getProperty().getType())
                && !WorkflowPropertyTypeEnum.TEXT_AREA.equals(getProperty().getType())
                && !WorkflowPropertyTypeEnum.TEXT_SECURE.equals(getProperty().getType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a String array from the value script." +
                " It must be one of type: " + WorkflowPropertyTypeEnum.TEXT + ", " + WorkflowPropertyTypeEnum.TEXT_AREA + " or " +
                WorkflowPropertyTypeEnum.TEXT_SECURE);
        }
        Object result = evaluateValueScript();
        // A null result passes through unchanged; any other non-String, such as an Integer, raises
        // ScriptException instead of being converted.
        if (result == null || String.class.isInstance(result)) {
            return (String) result;
        }else {
            throw new ScriptException("Workflow Property value script for property '" + getProperty().getName() +
                "' returned the wrong type of object. Returned " + result.getClass() + ", expected java.lang.String.");
        }
    }


    @Override
    public String[] getTextValues() throws ScriptException {
        if (!WorkflowPropertyTypeEnum.MULTI_SELECT.equals(getProperty().getType())
                && !WorkflowPropertyTypeEnum.SELECT.equals(getProperty().getType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a String array from the value script." +
                " It must be one of type: " + WorkflowPropertyTypeEnum.MULTI_SELECT + " or " + WorkflowPropertyTypeEnum.SELECT);
        }
        Object resultObj = evaluateValueScript();
        // A single String result becomes a one-element array, and a null result becomes an empty
        // array.
        return parseTextValues(resultObj);
    }


    /**
     * Returns null without running the allowed-values script for properties that are neither
     * select nor multi-select. Any failure during evaluation or coercion is wrapped in
     * DynamicPropertyEvaluationException, including a ClassCastException from a non-String
     * element. The message names the property by its label, or by its name when the label is null.
     */
    public String[] determineAllowedValues() throws DynamicPropertyEvaluationException {
        String[] values = null;

        String label = property.getLabel();
        String name = property.getName();

        if ((property.getType().isMultiSelect()) || (property.getType().isSelect())) {
            try {
                Object resultObj = evaluateAllowedValuesScript();
                values = parseTextValues(resultObj);
            } catch (Exception e) {
                throw new DynamicPropertyEvaluationException("Error occurred evaluting property " + (label == null ? name : label) + ": " + e.getMessage(), e);
            }
        }
        return values;
    }


    protected String[] parseTextValues(Object resultObj) {
        List<String> result = coerceToStringList(resultObj);
        return result.toArray(new String[0]);
    }


    @Override
    public Boolean getBooleanValue() throws ScriptException {
        if (!WorkflowPropertyTypeEnum.CHECKBOX.equals(getProperty().getType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a Booolean from the value script." +
                " It must be one of type: " + WorkflowPropertyTypeEnum.CHECKBOX);
        }
        Object result = evaluateValueScript();
        // A Boolean is returned as is. A String goes through Boolean.valueOf, so only "true" in
        // any letter case gives true; "yes" or "1" gives false.
        if (result == null || Boolean.class.isInstance(result)) {
            return (Boolean) result;
        }else if (String.class.isInstance(result)) { // Coerce a string to a boolean.
            return Boolean.valueOf((String)result);
        }else {
            throw new ScriptException("Workflow Property value script for property '" + getProperty().getName() +
                "' returned the wrong type of object. Returned " + result.getClass() + ", expected java.lang.Boolean.");
        }
    }


    protected Object[] getScriptParams() {
        // The positions must line up with SCRIPT_PARAMS: project, workflow, buildLife,
        // environment, then the filtered selections as currentInputValues.
        return new Object[] {getProject(), getWorkflow(), getBuildLife(), getEnvironment(), getCurrentlySelectedValues()};
    }


    protected Object evaluateValueScript() throws ScriptException {
        String script = getProperty().getValueScript();
        return evaluateScript(script);
    }


    protected Object evaluateAllowedValuesScript() throws ScriptException {
        String script = getProperty().getAllowedValuesScript();
        return evaluateScript(script);
    }


    /**
     * Evaluate the script in the property definition using the argument it's designed for.
     * @return Just the result with maybe exceptions occuring
     */
    protected Object evaluateScript(String script) throws ScriptException {
        // LinkedHashMap keeps the bindings in SCRIPT_PARAMS order.
        Map<String, Object> scriptParamMap = new LinkedHashMap();
        Object[] paramObjs = getScriptParams();
        for (int i = 0; i < SCRIPT_PARAMS.length; i++) {
            scriptParamMap.put(SCRIPT_PARAMS[i], paramObjs[i]);
        }

        return ScriptEvaluator.evaluate(script, "beanshell", scriptParamMap, ScriptedWorkflowPropertyHelper.SCRIPT_IMPORTS);
    }


    protected List<String> coerceToStringList(Object object) throws ScriptException {
        List<String> result;
        if (object == null) {
            result = Collections.emptyList();
        }else if (String.class.isInstance(object)) {
            // Arrays.asList returns a fixed-size one-element list, which is enough because callers
            // only read or copy it.
            result = Arrays.asList((String)object);
        }else if (object.getClass().isArray()) {
            // The Object[] cast throws ClassCastException for primitive arrays such as int[], and
            // each element's String cast fails on non-String items.
            result = Collections.checkedList(new ArrayList<String>(), String.class);
            for (Object item : (Object[]) object) {
                result.add((String) item);
            }
        }else if (Collection.class.isInstance(object)) {
            // The checked list rejects non-String elements with ClassCastException during addAll.
            result = Collections.checkedList(new ArrayList<String>(), String.class);
            result.addAll((Collection) object);
        }else if (Iterable.class.isInstance(object)) {
            result = Collections.checkedList(new ArrayList<String>(), String.class);
            // Elements are cast as they are iterated, so a non-String element throws
            // ClassCastException partway through.
            for (String item : (Iterable<String>) object) {
                result.add(item);
            }
        }else {
            throw new ScriptException("Workflow Property value script for property '" + getProperty().getName() +
                "' returned the wrong type of object. Returned " + object.getClass() + ", expected either a java.lang.String," +
                " a java.lang.String array, or java.util.Collection of Strings.");
        }
        return result;
    }


    /**
     * Returns an unmodifiable copy holding the given keys that are present in map, including keys
     * mapped to null. A key repeated in the collection is stored once.
     */
    protected <K, V> Map<K, V> extractSubMap(Map<K, V> map, Collection<K> keys) {
        Map<K, V> result = new HashMap<K, V>();
        for (K key : keys) {
            if (map.containsKey(key)) {
                result.put(key, map.get(key));
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
