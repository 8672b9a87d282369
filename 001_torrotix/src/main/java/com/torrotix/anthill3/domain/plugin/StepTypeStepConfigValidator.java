/*
 * Validates a plugin step config by running PropertyValueGroupValidator over its step-type
 * property group and returning that validator's error map unchanged.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.property.PropertyValueGroupValidator;

import java.util.Map;

public class StepTypeStepConfigValidator {
    public Map<String, String> validate(StepTypeStepConfig stepConfig) {
        PropertyValueGroupValidator validator = new PropertyValueGroupValidator();
        
        Map<String, String> errors = validator.validate(stepConfig.getStepPropertyValueGroup());
        
        return errors;
    }
}
