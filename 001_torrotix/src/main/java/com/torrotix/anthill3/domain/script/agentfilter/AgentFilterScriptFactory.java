package com.torrotix.anthill3.domain.script.agentfilter;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/** 
 * Factory class to create and restore custom agent filters.
 *
 */
public class AgentFilterScriptFactory extends Factory {
    /**
     * Eagerly created singleton.
     */
    private static final AgentFilterScriptFactory instance = new AgentFilterScriptFactory();
    

    public static AgentFilterScriptFactory getInstance() {
        return instance;
    }


    /**
     * Protected constructor; callers use getInstance().
     */
    protected AgentFilterScriptFactory() {
    }
    
    
    /**
     * Restore an AgentFilterScript by ID.
     * @param id The ID of the script to restore
     * @return The AgentFilterScript with the given ID.
     */
    public AgentFilterScript restore(Long id) throws PersistenceException{
        UnitOfWork scope = UnitOfWork.getCurrent();
        AgentFilterScript result = scope.restore(AgentFilterScript.class, id);
        return result;
    }
    

    public AgentFilterScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(AgentFilterScript.class);
        
        AgentFilterScript[] result = new AgentFilterScript[temp.length];
        // The restored Persistent[] cannot be cast to AgentFilterScript[], so its elements are
        // copied into a typed array. The array is then sorted by name.
        Arrays.asList(temp).toArray(result);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    
    /**
     * Restore a Script by Name.
     * @param name - the name of the script to restore
     * @return The AgentFilterScript with the given name.
     */
    @SuppressWarnings("unchecked")
    public AgentFilterScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(AgentFilterScript.class, name);
        return (AgentFilterScript) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Get the project names for a script
     * @param target the script
     * @return the names of the project
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForAgentFilterScript(AgentFilterScript target) 
            throws PersistenceException {
        // Wrapped in a Handle so the unsaved-script check in the handle overload applies.
        return getActiveProjectNamesForAgentFilterScript(new Handle(target));
    }
    
    
    /**
     * Get the project names for a script
     * @param target handle of the script
     * @return the names of the project
     * @throws PersistenceException
     */
    @SuppressWarnings("unchecked")
    public String[] getActiveProjectNamesForAgentFilterScript(Handle target) 
            throws PersistenceException {
        // A script without an id returns an empty array without running a query.
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate runs a method by name with one Long id argument. The name and parameter
        // types must match that method exactly.
        Delegate delegate = new GenericNonPersistentDelegate(AgentFilterScript.class, 
                "getActiveProjectNamesForAgentFilterScript", 
                new Class<?>[] { 
                        Long.class
                    },
                target.getId());
        return (String[]) scope.executeDelegate(delegate);   
    }

    
    /**
     * Get the library workflow names for a agent-filter-script
     * @param target the script
     * @return the names of the library workflow
     * @throws PersistenceException
     */
    public String[] getActiveLibraryWorkflowNamesForAgentFilterScript(AgentFilterScript target) 
            throws PersistenceException {
        return getActiveLibraryWorkflowNamesForAgentFilterScript(new Handle(target));
    }
    
    
    /**
     * Get the library workflow names for a agent-filter-script
     * @param target handle of the script
     * @return the names of the library workflow
     * @throws PersistenceException
     */
    @SuppressWarnings("unchecked")
    public String[] getActiveLibraryWorkflowNamesForAgentFilterScript(Handle target) 
            throws PersistenceException {
        // A script without an id returns an empty array without running a query.
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(AgentFilterScript.class, 
                "getActiveLibraryWorkflowNamesForAgentFilterScript", 
                new Class<?>[] { 
                        Long.class
                    },
                target.getId());
        return (String[]) scope.executeDelegate(delegate);   
    }
}
