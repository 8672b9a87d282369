/*
 * Validates a property value group against its definition group and returns a map from property
 * name to error message, which is empty when nothing fails. For each definition it binds the
 * current value under the property's name: a list for multi-valued types, otherwise the raw
 * string. It then checks required and allowed values. After all definitions are checked, an
 * optional validation script runs with these bindings plus the shared "errors" map, so the script
 * can add its own errors to the same result.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that validates a {@link PropertyValueGroup}.
 * Validation covers both ensuring required fields are supplied as well 
 * as running an optional validation script for additional logic against all the properties.
 */
public class PropertyValueGroupValidator {
    
    public PropertyValueGroupValidator() {
        super();
    }
    
    public Map<String, String> validate(PropertyValueGroup propgroup) {
        Map<String, String> errors = new HashMap<String, String>();
        PluginPropertyDefinitionGroup propDefs = propgroup.getPropertyDefinitionGroup();
        
        Map<String, Object> customValidationBinding = new HashMap<String, Object>();
        customValidationBinding.put("errors", errors);
        
        for (PluginPropertyDefinition def : propDefs.getPropertyDefinitions()) {
            PropertyDefinition.TYPE pType = def.getType();
            String name = def.getName();
            
            String[] allowedValues = def.getAllowedValues();
            PropertyValue pvalue = propgroup.getPropertyValue(name);
            String rawValue = pvalue == null ? null : pvalue.getValue();
            // A property counts as secure only when it has a value and either the value or its
            // type is marked secure. Secure values are kept out of error messages.
            boolean secure = rawValue != null && (pvalue.isSecure() || pType.isSecure());
            List<String> selectedValues = new ArrayList<String>();
            
            // bind the selected values for use in the validation script
            if (pType.isMultiValued()) {
                if (rawValue != null) {
                    String delimiterRegex = ",";
                    // Splits on commas only, without trimming, so "a, b" yields "a" and " b".
                    Collections.addAll(selectedValues, rawValue.split(delimiterRegex));
                }
                // A multi-valued property with no value is bound as an empty list rather than
                // null.
                customValidationBinding.put(name, Collections.unmodifiableList(selectedValues));
            }
            else {
                // For single-valued types the list holds the raw value, possibly null. It is only
                // checked against allowed values when the value is non-empty.
                selectedValues.add(rawValue);
                customValidationBinding.put(name, rawValue);
            }
            
            if (StringUtil.isEmpty(rawValue)) {
                if (def.isRequired()) {
                    String label = def.getLabel();
                    if (label == null) {
                        label = def.getName();
                    }
                    // The label falls back to the definition name, giving for example "host is a
                    // required field".
                    errors.put(def.getName(), label + " is a required field");
                }
            }
            else {
                // only perform allowed value checks if a value has been provided
                
                if (pType.hasAllowedValues() && !Arrays.asList(allowedValues).containsAll(selectedValues)) {
                    // Example: allowed [x, y] and selection [x, z] give "Provided value [z] are
                    // not of the allowed set [x, y]!".
                    if (!secure) {
                        String allowedValuesString = Arrays.toString(allowedValues);
                        // LinkedHashSet keeps the selection order and drops repeated entries.
                        Set<String> illegalSelections = new LinkedHashSet<String>();
                        illegalSelections.addAll(selectedValues);
                        illegalSelections.removeAll(Arrays.asList(allowedValues));
                        String illegalSelectionsString = illegalSelections.toString();
                        
                        errors.put(def.getName(),
                                "Provided value " + illegalSelectionsString + " are not of the allowed set "
                                        + allowedValuesString + "!"
                                        );
                    }
                    else {
                        errors.put(def.getName(), "Provided value is not an allowed value!");
                    }
                }
            }
        }
        
        // The script runs even when errors were already found. It reports problems only by writing
        // into the bound errors map, because its return value is not used.
        String validationScript = propDefs.getValidationScript();
        if (validationScript != null) {
            String validationLanguage = propDefs.getValidationScriptLanguage();
            ScriptEvaluator.evaluate(validationScript, validationLanguage, customValidationBinding);
        }
        
        return errors;
    }
}
