/*
 * Provides one shared entry point for loading and querying life-cycle models and for keeping each
 * model's security resource in step with it. Lookups run through the current UnitOfWork. Some go
 * directly by id or by class; others execute delegates that search by name, by a referenced group
 * or cleanup config, or for the names of projects, Codestation projects and library jobs that use
 * a model. Overloads that take a domain object wrap it in a Handle and answer new or id-less
 * objects without a query. The Handle overloads do the actual work. LifeCycleModel.store calls
 * store here, and LifeCycleModel.delete uses the usage queries to refuse deleting a model that is
 * still in use.
 */
package com.torrotix.anthill3.domain.lifecycle;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LifeCycleModelFactory 
extends Factory {
    /**
     * Created eagerly when the class loads. getInstance always returns this same object.
     */
    private static LifeCycleModelFactory instance = new LifeCycleModelFactory();
    
    public static LifeCycleModelFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor for LifeCycleModelFactory.
     */
    protected LifeCycleModelFactory() {
        // The constructor is protected, so outside this package and its subclasses the factory is
        // reached only through getInstance.
        super();
    }
    
    /**
     * Called from LifeCycleModel.store after the model itself is stored. The model's isNew state
     * at that point decides whether a resource is created or an existing one is renamed.
     */
    protected void store(LifeCycleModel target) {
        if (target.isNew()) {
            try {
                ResourceTypeFactory resourceTypeFactory = ResourceTypeFactory.getInstance();
                // resource type id of life cycle models
                ResourceType resourceType = resourceTypeFactory.restore(ResourceType.TYPE_LIFE_CYCLE_MODEL);
                
                // The new Resource carries the model's current name and a handle back to the
                // model, and it is stored immediately.
                Resource resource = new Resource(true, target.getName(), resourceType, new Handle(target));
                resource.store();
            }
            catch (PersistenceException e) {
                // Checked persistence failures are wrapped as unchecked, because store declares no
                // exceptions.
                throw new PersistenceRuntimeException(e);
            }
        }
        else {
            // Keep the security resource's name in sync with the model
            if (target.isDirty()) {
                try {
                    ResourceFactory resourceFactory = ResourceFactory.getInstance();
                    // Only a dirty model triggers the lookup. If no resource is found for the
                    // model, the rename is skipped and no new resource is created.
                    Resource resource = resourceFactory.restoreForPersistent(target);
                    if (resource != null) {
                        resource.setName(target.getName());
                        resource.store();
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    public LifeCycleModel restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Delegate del = new RestoreForNameDelegate(LifeCycleModel.class, name);
        
        // The delegate's return value is cast to LifeCycleModel, and a null return passes through
        // as null.
        LifeCycleModel result = (LifeCycleModel) scope.executeDelegate(del);
        
        return result;
    }
    
    public LifeCycleModel restoreForStatusGroup(StatusGroup statusGroup) throws PersistenceException {
        LifeCycleModel result = null;
        
        // A null or new status group returns null without any query. Only persisted groups are
        // looked up by handle.
        if (statusGroup != null && !statusGroup.isNew()) {
            result = restoreForStatusGroup(new Handle(statusGroup));
        }
        
        return result;
    }
    
    public LifeCycleModel restoreForStatusGroup(Handle statusGroupHandle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The delegate is given an operation name and a single Handle parameter type, and the
        // model it returns is cast. Each restoreFor overload that takes a Handle follows this
        // pattern with its own operation name.
        GenericDelegate del = new GenericDelegate(
            LifeCycleModel.class, 
            "restoreForStatusGroup", 
            new Class[] { Handle.class }, 
            statusGroupHandle);
        
        LifeCycleModel result = (LifeCycleModel) scope.executeDelegate(del);
        
        return result;
    }
    
    public LifeCycleModel restoreForArtifactSetGroup(ArtifactSetGroup artGroup) throws PersistenceException {
        LifeCycleModel result = null;
        
        // Same guard as for status groups: a null or new artifact set group gives null and no
        // query.
        if (artGroup != null && !artGroup.isNew()) {
            result = restoreForArtifactSetGroup(new Handle(artGroup));
        }
        
        return result;
    }
    
    public LifeCycleModel restoreForArtifactSetGroup(Handle artGroupHandle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del = new GenericDelegate(
            LifeCycleModel.class, 
            "restoreForArtifactSetGroup", 
            new Class[] { Handle.class }, 
            artGroupHandle);
        
        LifeCycleModel result = (LifeCycleModel) scope.executeDelegate(del);
        
        return result;
    }
    
    public LifeCycleModel restoreForStampStyleGroup(StampStyleGroup stampGroup) throws PersistenceException {
        LifeCycleModel result = null;
        
        // A null or new stamp style group returns null without touching the unit of work.
        if (stampGroup != null && !stampGroup.isNew()) {
            result = restoreForStampStyleGroup(new Handle(stampGroup));
        }
        
        return result;
    }
    
    public LifeCycleModel restoreForStampStyleGroup(Handle stampGroupHandle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del = new GenericDelegate(
            LifeCycleModel.class, 
            "restoreForStampStyleGroup", 
            new Class[] { Handle.class }, 
            stampGroupHandle);
        
        LifeCycleModel result = (LifeCycleModel) scope.executeDelegate(del);
        
        return result;
    }
    
    public LifeCycleModel restoreForCleanupConfig(CleanupConfig cleanup) throws PersistenceException {
        LifeCycleModel result = null;
        
        // A null or new cleanup config returns null, and only persisted configs are looked up by
        // handle.
        if (cleanup != null && !cleanup.isNew()) {
            result = restoreForCleanupConfig(new Handle(cleanup));
        }
        
        return result;
    }
    
    public LifeCycleModel restoreForCleanupConfig(Handle cleanupHandle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del = new GenericDelegate(
            LifeCycleModel.class, 
            "restoreForCleanupConfig", 
            new Class[] { Handle.class }, 
            cleanupHandle);
        
        LifeCycleModel result = (LifeCycleModel) scope.executeDelegate(del);
        
        return result;
    }
    
    public LifeCycleModel restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The unit of work's restore result is returned directly; this method does not add any
        // null check.
        LifeCycleModel result =
            scope.restore(LifeCycleModel.class, id);

        return result;
    }
    
    public LifeCycleModel[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Persistent[] temp = scope.restoreAll(LifeCycleModel.class);
        LifeCycleModel[] result = new LifeCycleModel[temp.length];
        // arraycopy type-checks each element as it copies, so a non-model element in the generic
        // array raises ArrayStoreException.
        System.arraycopy(temp, 0, result, 0, result.length);
        
        // Results are ordered by Persistent.NameComparator instead of the order the unit of work
        // returned them in.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public LifeCycleModel[] restoreAllEligibleForMaven() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Persistent[] allArray = scope.restoreAll(LifeCycleModel.class);
        List<LifeCycleModel> resultList = new ArrayList<LifeCycleModel>();
        // Each model is asked isEligibleForMaven, which may dereference its artifact set handles.
        // This method therefore loads every model, and possibly its Maven references, before
        // filtering.
        for (Persistent persistent : allArray) {
            LifeCycleModel lcm = (LifeCycleModel) persistent;
            if (lcm.isEligibleForMaven()) {
                resultList.add(lcm);
            }
        }
        
        LifeCycleModel[] result = resultList.toArray(new LifeCycleModel[resultList.size()]);
        
        // The filtered models are sorted by name, the same way restoreAll sorts the full list.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Gets the names of projects using the life cycle model.
     * @param lcm  the life cycle model
     * @return the project names
     * @throws PersistenceException if persistence error occurs
     */    
    public String[] getProjectNamesUsingLifeCycleModel(LifeCycleModel lcm)
    throws PersistenceException {
        String[] result = new String[] {};
        
        // A model without an id gets an empty array and no query.
        if (lcm.getId() != null) {
            result = getProjectNamesUsingLifeCycleModel(new Handle(lcm));
        }
        
        return result;
    }
    
    /**
     * Gets the names of projects using the life cycle model.
     * @param handle  handle of the life cycle model
     * @return the project names
     * @throws PersistenceException if persistence error occurs
     */    
    public String[] getProjectNamesUsingLifeCycleModel(Handle handle) 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
 
        GenericDelegate delegate = new GenericNonPersistentDelegate(
            LifeCycleModel.class,
            "getProjectNamesUsingLifeCycleModel",
            new Class[] { Handle.class },
            handle);

        // Whatever the delegate returns is cast to String[] and returned without a null check.
        return (String[])scope.executeDelegate(delegate);
    }

    public String[] getLibraryJobNamesUsingLifeCycleModel(LifeCycleModel target)
        throws PersistenceException {
        // There is no id check here. The Handle overload returns an empty array when the handle
        // carries no id.
        return getLibraryJobNamesUsingLifeCycleModel(new Handle(target));
    }

    public String[] getLibraryJobNamesUsingLifeCycleModel(Handle target)
        throws PersistenceException {
        if (target.getId() == null) {
            return new String[] {};
        }

        UnitOfWork scope = UnitOfWork.getCurrent();

        // Unlike the project queries, this delegate is passed the model's Long id rather than its
        // Handle.
        Delegate delegate = new GenericNonPersistentDelegate(
            LifeCycleModel.class,
            "getLibraryJobNamesUsingLifeCycleModel",
            new Class[] { Long.class },
            target.getId());

        return (String[]) scope.executeDelegate(delegate);
    }

    /**
     * Gets the names of codestation projects using the life cycle model.
     * @param lcm  the life cycle model
     * @return the project names
     * @throws PersistenceException if persistence error occurs
     */    
    public String[] getCSProjectNamesUsingLifeCycleModel(LifeCycleModel lcm)
    throws PersistenceException {
        String[] result = new String[] {};
        
        // Same rule as for projects: without an id, an empty array is returned and the unit of
        // work is not used.
        if (lcm.getId() != null) {
            result = getCSProjectNamesUsingLifeCycleModel(new Handle(lcm));
        }
        
        return result;
    }
    
    /**
     * Gets the names of codestation projects using the life cycle model.
     * @param handle  handle of the life cycle model
     * @return the project names
     * @throws PersistenceException if persistence error occurs
     */    
    public String[] getCSProjectNamesUsingLifeCycleModel(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericNonPersistentDelegate(
            LifeCycleModel.class,
            "getCSProjectNamesUsingLifeCycleModel",
            new Class[] { Handle.class },
            handle);

        // The delegate names the Codestation operation with a Handle parameter, and its result is
        // cast to String[] just as in the project query.
        return (String[])scope.executeDelegate(delegate);
    }
}
