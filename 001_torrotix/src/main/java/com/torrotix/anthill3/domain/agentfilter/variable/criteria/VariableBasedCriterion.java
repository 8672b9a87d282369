package com.torrotix.anthill3.domain.agentfilter.variable.criteria;

import com.torrotix.devilfish.services.var.Variable;

/**
 * A base class agent filter criteria dependent on one or more variables on 
 * a particular agent.
 */
public abstract class VariableBasedCriterion {

    /**
     * Evaluate whether the criterion is satisified by the list of variables 
     * given.
     * @param varArray the variables supplied by the agent is matched
     * @return true if the criterion is satisified by the list of variables, false 
     * otherwise.
     */
    public abstract boolean evaluate(Variable[] varArray);
    
    /**
     * Determine the way in which this criterion should appear in the UI. 
     * @return the unique user displayable name of the criterion as it should
     * be seen by a user in the UI.
     */
    public abstract String getCriterionDescription();
    
    /**
     * @return an instance of the same type, with all the same configuration values,
     * but a completely unique instance.  Modofiying the new instance should have
     * no effect on the original.
     */
    public abstract VariableBasedCriterion duplciate();
}
