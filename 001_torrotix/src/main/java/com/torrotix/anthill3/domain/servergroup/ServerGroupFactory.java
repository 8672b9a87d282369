/*
 * Looks up ServerGroups and the facts about them that deletion and property loading need, using a
 * single shared instance. Each lookup runs in the current UnitOfWork, either directly or through a
 * named delegate that receives the group or agent id or a Handle. Lookups that return domain
 * objects use GenericDelegate, copy the Persistent[] result into a typed array and sort it by
 * name. Lookups that return names, counts or property maps use GenericNonPersistentDelegate. Most
 * of the lookups that take a group skip the query and return an empty result when the group has
 * not been stored.
 */
package com.torrotix.anthill3.domain.servergroup;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.property.PropertyInformation;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.Check;
import com.torrotix.persistence.collections.PersistentMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ServerGroupFactory extends Factory  {

    /**
     * Created eagerly when the class loads; the protected constructor leaves subclassing open but
     * keeps outside code on getInstance().
     */
    private static ServerGroupFactory instance = new ServerGroupFactory();

    /**
     * @return
     */
    public static ServerGroupFactory getInstance() {
        return instance;
    }

    protected ServerGroupFactory() {
    }

    /**
     * @param id
     * @return
     * @throws PersistenceException
     */
    public ServerGroup restore(Long id) 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ServerGroup result = scope.restore(ServerGroup.class, id);
        return result;
    }

    /** Restores all instances of this class.
     * 
     * @return An array of all instances. The returned array is sorted alphabetically 
     *   by name and may be empty, but it will never be null.
     * @throws PersistenceException
     */
    public ServerGroup[] restoreAll() 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ServerGroup[] result = null;
            // The untyped result is copied into a ServerGroup array and sorted by name; when no
            // groups exist the array is empty.
            Persistent[] temp = scope.restoreAll(ServerGroup.class);
            result = new ServerGroup[temp.length];
            System.arraycopy(temp, 0, result, 0, temp.length);
            Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * lazyRestorePropertyValuesForServerGroup
     * @param serverGroup
     * @throws PersistenceException
     */
    PersistentMap<String, PropertyInformation> lazyRestorePropertyValuesForServerGroup(ServerGroup serverGroup) 
    throws PersistenceException {
        PersistentMap<String, PropertyInformation> result = null;
        // A new group has nothing stored, so null is returned without a query;
        // ServerGroup.initPropertyValues only calls this for groups that are not new.
        if (serverGroup.isNew() == false) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericNonPersistentDelegate(
                    ServerGroup.class, "restorePropertyValuesForServerGroup",
                    new Class[] { Long.class }, serverGroup.getId());
            result = (PersistentMap<String, PropertyInformation>) scope.executeDelegate(delegate);
        }
        return result;
    }
    /**
     * Restores the istance with the given name.
     * @param name
     * @return ServerGroup
     * @throws PersistenceException
     */
    public ServerGroup restoreForName(String name) 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(ServerGroup.class, name);
        // The result may be null when no group has the name; the XML importer checks for that to
        // choose between reusing a group and creating one.
        return (ServerGroup) scope.executeDelegate(delegate);
    }
    
    /**
     * @param group
     * @return
     * @throws PersistenceException
     */
    public ServerGroup[] restoreAllForEnvironmentGroup(EnvironmentGroup group) 
        throws PersistenceException {
        Persistent[] temp =  new Persistent[0];
        // An unsaved environment group has no id to query by, so it yields an empty array without
        // touching the store.
        if (group.isNew() == false) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericDelegate(
                    ServerGroup.class, "restoreAllForEnvironmentGroup", 
                    new Class[] {Long.class}, group.getId());
            temp = (Persistent[]) scope.executeDelegate(delegate);
        }
        ServerGroup[] result = new ServerGroup[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * @param agent
     * @return
     * @throws PersistenceException
     */
    public ServerGroup[] restoreAllForAgent(Agent agent) 
        throws PersistenceException {
        Persistent[] temp =  new Persistent[0];
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Queries by the agent's id whether or not the agent has been stored.
        GenericDelegate delegate = new GenericDelegate(
            ServerGroup.class, "restoreAllForAgent", 
            new Class[] {Long.class}, agent.getId());
        temp = (Persistent[]) scope.executeDelegate(delegate);
        ServerGroup[] result = new ServerGroup[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    
    public String[] getEnvironmentGroupNamesForEnvironment(ServerGroup sg) 
        throws PersistenceException {
        
        // The group is wrapped in a Handle so that both overloads share one query path.
        return getEnvironmentGroupNamesForEnvironment(new Handle(sg));
    }
    
    /**
     * 
     * @param sgHandle
     * @return String[]
     * @throws PersistenceException
     */
    public String[] getEnvironmentGroupNamesForEnvironment(Handle sgHandle) 
        throws PersistenceException { 
        // A group without an id cannot be referenced yet, so an empty array is returned without a
        // query and delete sees no environment groups.
        if (sgHandle.getId() == null) {
            return new String[0];
        }
        Delegate delegate = new GenericNonPersistentDelegate(
                ServerGroup.class, "getEnvironmentGroupNamesForEnvironment", 
                new Class[] { Long.class }, sgHandle.getId());
        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    /**
     * restoreBuildRequestCountForServerGroup
     * @param sg
     * @return
     * @throws PersistenceException
     */
   long restoreBuildRequestCountForServerGroup(ServerGroup sg)  
       throws PersistenceException {
       
       return restoreBuildRequestCountForServerGroup(new Handle(sg));
   }
   

   /**
    * @param sgHandle
    * @return
    * @throws PersistenceException
    */
   long restoreBuildRequestCountForServerGroup(Handle sgHandle)  
       throws PersistenceException {

       // Check.nonNull rejects a null handle; the Long that the delegate returns is unboxed to
       // long.
       Check.nonNull(sgHandle, "Environment");
       
       Delegate delegate = new GenericNonPersistentDelegate(
               ServerGroup.class, "restoreBuildRequestCountForServerGroup", 
               new Class[] { Handle.class }, sgHandle);
       return  (Long) UnitOfWork.getCurrent().executeDelegate(delegate);
   }
   
   /**
    * @param sg
    * @return
    * @throws PersistenceException
    */
   long restoreWorkflowCaseCountForServerGroup(ServerGroup sg)
       throws PersistenceException {

       // Same count query as the Handle overload, reached through Handle.valueOf.
       return restoreWorkflowCaseCountForServerGroup(Handle.valueOf(sg));
   }

   /**
   * @param sgHandle
   * @return
   * @throws PersistenceException
   */
  long restoreWorkflowCaseCountForServerGroup(Handle sgHandle)
      throws PersistenceException {

      Check.nonNull(sgHandle, "Environment");
      
      Delegate delegate = new GenericNonPersistentDelegate(
              ServerGroup.class, "restoreWorkflowCaseCountForServerGroup", 
              new Class[] { Handle.class }, sgHandle);
      return  (Long) UnitOfWork.getCurrent().executeDelegate(delegate);
  }
  
  /**
   * restoreProjectWorkflowTriggerNamesForServerGroup
   * @param sg
   * @return Map<String, String>
   * @throws PersistenceException
   */
  Map<String, String> restoreProjectWorkflowTriggerNamesForServerGroup(ServerGroup sg)
      throws PersistenceException {
      return restoreProjectWorkflowTriggerNamesForServerGroup(new Handle(sg));
  }
  
  /**
   * restoreProjectWorkflowTriggerNamesForServerGroup
   * @param sgHandle
   * @return
   * @throws PersistenceException
   */
  Map<String, String> restoreProjectWorkflowTriggerNamesForServerGroup(Handle sgHandle)
      throws PersistenceException {
      // A group without an id yields an empty map and runs no query; in the map, keys are project
      // names and values are workflow names, which delete joins as project/workflow.
      if (sgHandle.getId() == null) {
          return new HashMap<String, String>();
      }
      
      Delegate delegate = new GenericNonPersistentDelegate(
              ServerGroup.class, 
              "restoreProjectWorkflowTriggerNamesForServerGroup", 
              new Class[] { Handle.class }, 
              sgHandle);
      return (Map<String, String>) UnitOfWork.getCurrent().executeDelegate(delegate);
  }
    
    
}
