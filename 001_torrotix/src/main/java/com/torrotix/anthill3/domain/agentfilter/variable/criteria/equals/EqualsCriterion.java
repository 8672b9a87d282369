package com.torrotix.anthill3.domain.agentfilter.variable.criteria.equals;

import com.torrotix.anthill3.domain.agentfilter.variable.criteria.VariableBasedCriterion;
import com.torrotix.devilfish.services.var.Variable;

/**
 * Filter criteria designed to test that a variable is set to a 
 * particular value.
 */
public class EqualsCriterion extends VariableBasedCriterion {

////////////////////////////////////////////////////////////////////////////////
//INSTANCE MEMBERS
////////////////////////////////////////////////////////////////////////////////
    /** the name of the variable that must be included in the variable list */
    private String variableName = null;
    
    /** the value that the variable is required to have on the variable */
    private String variableValue = null;

////////////////////////////////////////////////////////////////////////////////
//CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor
     * @param varName the name of the variable
     * @param varValue the value that the variable is required to have
     */
    public EqualsCriterion(String varName, String varValue) {
        // The configured name and value are stored as given, including null; null for either means
        // evaluate never returns true.
        super();
        
        this.variableName = varName;
        this.variableValue = varValue;
    }
    
////////////////////////////////////////////////////////////////////////////////
//INSTANCE METHODS
////////////////////////////////////////////////////////////////////////////////
    /**
     * Determines whether the list of variables defined on the agent match this 
     * criterion.  The method returns true if the named variable is present 
     * in the list and the value exactly matches the desired value.
     * 
     * @param varArray the variables defined on the agent
     * 
     * @return true if the environment contains the named variable with a 
     *         value that exactly matches.
     */
    @Override
    public boolean evaluate(Variable[] varArray) {
        boolean result = false;
               
        // Stops at the first variable whose name and value both match, so with duplicate names any
        // one carrying the value is enough. An empty array gives false; a null array throws
        // NullPointerException.
        for (int i = 0; i < varArray.length && !result; i++) {
            // A variable with a null name throws NullPointerException here.
            if (varArray[i].getName().equals(variableName)) {
                // The match is exact and case-sensitive. A variable with a null value throws
                // NullPointerException.
                if (varArray[i].getValue().equals(variableValue)) { 
                    result = true;
                }
            }
        }
        
        return result;
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.anthill3.domain.agentfilter.variable.criteria.VariableBasedCriterion#getCriterionDescription()
     */
    public String getCriterionDescription() {
        // This is the UI name; a null name or value appears as the text null.
        return variableName + " EQUALS " + variableValue;
    }

    /** The toString method.
     * @return a string representation of this node
     */
    public String toString() {
        return "Criteria: " 
                + variableName + " EQUALS " + variableValue;
    }
    
    /**
     * @param name variable name to set
     */
    public void setVariableName(String name) {
        variableName = name;
    } // setVariableName
    
    /**
     * @return variable name
     */
    public String getVariableName() {
        return variableName;
    } // getVariableName
    
    /**
     * @param value variable value to set
     */
    public void setVariableValue(String value) {
        variableValue = value;
    }// setVariableValue
    
    /**
     * @return variable value
     */
    public String getVariableValue() {
        return variableValue;
    }// getVariableValue


    public VariableBasedCriterion duplciate() {
        // Strings are immutable, so sharing them leaves the copy independent of the original.
        return new EqualsCriterion(getVariableName(), getVariableValue());
    }
}
