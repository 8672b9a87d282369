package com.torrotix.anthill3.domain.agentfilter.variable.criteria.present;

import com.torrotix.anthill3.domain.agentfilter.variable.criteria.VariableBasedCriterion;
import com.torrotix.devilfish.services.var.Variable;

/**
 * Filter criteria designed to test that a variable be present.
 */
public class PresentCriterion extends VariableBasedCriterion {

////////////////////////////////////////////////////////////////////////////////
//INSTANCE MEMBERS
////////////////////////////////////////////////////////////////////////////////
    /** the variable which must be present in the environment */
    private String variableNameRequired = null;

////////////////////////////////////////////////////////////////////////////////
//CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////
    /**
     * @param variableNameRequired the variable required
     */
    public PresentCriterion(String variableNameRequired) {
        super();
        this.variableNameRequired = variableNameRequired;
    }

////////////////////////////////////////////////////////////////////////////////
//PUBLIC METHODS
////////////////////////////////////////////////////////////////////////////////
    /**
     * Determines whether the list of variables defined on the agent match this
     * criterion.  The method returns true if the named variable is present in
     * the list.
     *
     * @param varArray the variables defined on the agent
     *
     * @return true if the environment contains the named variable.
     */
    @Override
    public boolean evaluate(Variable[] varArray) {
        boolean result = false;
        
        // Ends at the first name match, so duplicate names do not matter. An empty array gives
        // false. A null array, or a variable with a null name, throws NullPointerException. A null
        // required name never matches.
        for (int i = 0; i < varArray.length && !result; i++) {
            if (varArray[i].getName().equals(variableNameRequired)) { 
                result = true;
            }
        }
        
        return result;
    }

    /**
     * @param name variable name to set
     */
    public void setVariableNameRequired(String name) {
        variableNameRequired = name;
    }

    /**
     * @return variable name
     */
    public String getVariableNameRequired() {
        return variableNameRequired;
    }

    /** {@inheritDoc}
     * @see com.torrotix.anthill3.domain.agentfilter.variable.criteria.VariableBasedCriterion#getCriterionDescription()
     */
    @Override
    public String getCriterionDescription() {
        // This is the UI name; a null name appears as the text null.
        return variableNameRequired + " PRESENT";
    }

    /** The toString method.
     * @return a string representation of this node
     */
    public String toString() {
        return "Criteria: " + variableNameRequired + " PRESENT";
    }

    @Override
    public VariableBasedCriterion duplciate() {
        // The required name is the only state, and strings are immutable, so the copy is
        // independent.
        return new PresentCriterion(getVariableNameRequired());
    }
}
