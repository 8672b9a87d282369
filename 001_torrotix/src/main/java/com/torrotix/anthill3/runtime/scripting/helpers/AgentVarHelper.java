package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;

/**
 * This class provides access to a set of methods that are exposed to the scripting capability.
 * These methods retrieve and set agent property values.
 */
public final class AgentVarHelper {
    
    /**
     * Every static method delegates to this single instance.
     */
    private static AgentVarHelperImplementation implementation =
        new AgentVarHelperImplementation();
    
    /**
     * Get the value of a variable for the agent of the current job trace.
     * 
     * @param name Name of the variable.
     * @return Value of variable or <code>null</code> if the variable was not found.
     *         <code>null</code> may also be returned if the current JobTrace is 
     *         <code>null</code>.
     * @throws IOException
     * @throws InternalServiceException
     */
    public static String getCurrentAgentVar(String name) 
            throws IOException, InternalServiceException {
        return implementation.getCurrentAgentVar(name);
    }
    
    /**
     * Get the value of a variable for the provided agent.
     * 
     * @param agent Agent to use.
     * @param varName Name of the variable.
     * @return Value of variable or <code>null</code> if the variable was not found.
     *         <code>null</code> may also be returned if the provided agent is
     *         <code>null</code>.
     * @throws IOException
     * @throws InternalServiceException
     */
    public static String getAgentVar(Agent agent, String varName) 
        throws IOException, InternalServiceException {
        return implementation.getAgentVar(agent, varName);
    }
    
    /**
     * Get all variables of the provided agent.
     * 
     * @param agent Agent to use.
     * @return Variable array containing the properties of the agent; empty if
     *         the provided agent is <code>null</code>.
     * @throws IOException
     * @throws InternalServiceException
     */
    public static Variable[] getAgentVarArray(Agent agent) 
        throws IOException, InternalServiceException {
        return implementation.getAgentVarArray(agent);
    }
    
    /**
     * Set the value of a variable for the agent of the current job trace.
     * 
     * @param name Name of the variable to set.
     * @param value Value of the variable to set.
     * @return <code>true</code> if the set was a success.
     * @throws IOException
     * @throws InternalServiceException
     */
    public static boolean setCurrentAgentVar(String name, String value) 
        throws IOException, InternalServiceException {
        // Returns false rather than throwing when the name is blank or there is no current agent.
        return implementation.setCurrentAgentVar(name, value);
    }
    
    /**
     * @param s
     * @return
     * @throws IOException 
     * @throws InternalServiceException 
     */
    public static String resolve(String s) 
        throws IOException, InternalServiceException { 
        // Resolves against the agent of the current job trace when there is one.
        return implementation.resolve(s);
    }
    
    /**
     * @param agent
     * @param s
     * @return
     * @throws IOException 
     * @throws InternalServiceException 
     */
    public static String resolve(Agent agent, String s) 
        throws IOException, InternalServiceException { 
        // With a null agent, only ParameterResolver is applied.
        return implementation.resolve(agent, s);
    }
    
    /*
     * Disabled constructor.
     */
    private AgentVarHelper() {}
}
