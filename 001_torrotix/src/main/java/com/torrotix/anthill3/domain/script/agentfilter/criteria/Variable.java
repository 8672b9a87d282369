/*
 * Static factories build agent-variable criteria for presence, exact match, case-insensitive match
 * and regex match; each call returns a new criteria, and every one rejects a null name.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

public abstract class Variable extends Criteria {
    
    public static Criteria isPresent(String name) {
        return new VariablePresentCriteria(name);
    }
    
    public static Criteria equals(String name, String value) {
        return new VariableEqualsCriteria(name, value);
    }
    
    public static Criteria equalsIgnoreCase(String name, String value) {
        return new VariableEqualsIgnoreCaseCriteria(name, value);
    }
    
    public static Criteria matches(String name, String regex) {
        return new VariableMatchesCriteria(name, regex);
    }
}
