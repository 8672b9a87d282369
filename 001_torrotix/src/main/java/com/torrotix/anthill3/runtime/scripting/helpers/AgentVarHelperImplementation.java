package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the implementation of the agent variable helper object.
 * 
 * The agent's properties are accessed to get values for a named variable.
 * The value is returned as a String.
 *
 */
public class AgentVarHelperImplementation {
    
    /**
     * Get the value of a variable for the agent of the current job trace.
     * 
     * @param name Name of the variable.
     * @return Value of variable or <code>null</code> if the variable was not found.
     *         <code>null</code> may also be returned if the current JobTrace is 
     *         <code>null</code>.
     */
    public String getCurrentAgentVar(String name) {
        String varValue = null;
        
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        // Both the job trace and its agent must exist; otherwise the result is null.
        if (jobTrace != null && jobTrace.getAgent() != null) {
            varValue = this.getAgentVar(jobTrace.getAgent(), name);
        }
        
        return varValue;
    }
    
    /**
     * Get the value of a variable for the provided agent.
     * 
     * @param agent Agent to use.
     * @param name Name of the variable.
     * @return Value of variable or <code>null</code> if the variable was not found.
     *         <code>null</code> may also be returned if the provided agent is
     *         <code>null</code>.
     */
    public String getAgentVar(Agent agent, String name) {
        String varValue = null;
        if (agent != null) {
            PropertyValue value = agent.getPropertyValue(name);
            if (value != null) {
                varValue = value.getValue();
            }
        }
        return varValue;
    }
    
    /**
     * Get all variables of the provided agent.
     * 
     * @param agent Agent to use.
     * @return Variable array containing the properties of the agent.
     */
    public Variable[] getAgentVarArray(Agent agent) throws IOException, InternalServiceException {
        List<Variable> variableList = new ArrayList<Variable>();
        
        if (agent != null) {
        
            for (String propName : agent.getPropertyNames()) {
                PropertyValue propValue = agent.getPropertyValue(propName);
                // A listed name with no value gives a Variable holding null rather than being left
                // out.
                variableList.add(new Variable(propName, propValue == null ? null : propValue.getValue()));
            }
        }
        // Returns an empty array, never null, for a null agent.
        return variableList.toArray(new Variable[variableList.size()]);
    }
    
    /**
     * Set the value of a variable for the agent of the current job trace.
     * An existing property keeps its secure flag.
     * 
     * @param name Name of the variable to set.
     * @param value Value of the variable to set.
     * @return <code>true</code> if the set was a success.
     */
    public boolean setCurrentAgentVar(String name, String value) throws IOException, InternalServiceException {
        boolean isSet = false;
        // Names that are empty or only whitespace return false.
        if (name != null && name.trim().length() != 0) {
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (jobTrace != null) {
                Agent agent = jobTrace.getAgent();
                if (agent != null) {
                    PropertyValue existingValue = agent.getPropertyValue(name);
                    // Overwriting a secure property keeps it secure; a new property is created as
                    // not secure.
                    if (existingValue != null) {
                        agent.setPropertyValue(name, value, existingValue.isSecure());
                    }
                    else {
                        agent.setPropertyValue(name, value, false);
                    }
                    isSet = true;
                }
            }
        }
        
        return isSet;
    }
    
    /**
     * @param s
     * @return
     */
    public String resolve(String s) throws IOException, InternalServiceException { 
        // This is the result when there is no current agent.
        String resolved = ParameterResolver.resolve(s);
        
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        if (jobTrace != null && jobTrace.getAgent() != null) {
            Agent agent = jobTrace.getAgent();
            if (agent != null) {
                // With a current agent, the agent's resolution of the original string is returned
                // instead.
                resolved = agent.resolve(s);
            }
        }
        
        return resolved;
    }
    
    /**
     * @param agent
     * @param s
     * @return
     */
    public String resolve(Agent agent, String s) throws IOException, InternalServiceException { 
        String resolved = ParameterResolver.resolve(s);
        
        if (agent != null) {
            // With an agent, the agent's resolution of the original string replaces the
            // ParameterResolver result.
            resolved = agent.resolve(s);
        }
        
        return resolved;
    }
}
