package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * ResourceTypeSummaryFactory is the class used to restore ResourceTypeSummary objects 
 * as summaries of the security settings of a resource type or of a single resource.
 */
public class ResourceTypeSummaryFactory
{
    
    // singleton pattern
    
    private static ResourceTypeSummaryFactory instance = new ResourceTypeSummaryFactory();
    
    
    /**
     * Singleton pattern allows access to this factory in a static way
     */
    public static ResourceTypeSummaryFactory getInstance()
    {
        return instance;
    }
    
    
    /**
     * Singleton pattern protects the construction of this factory.
     */
    protected ResourceTypeSummaryFactory()
    {
        super();
    }
    


    // METHODs //
    
    /**
     * Restores the summary by role for the given resource type.
     * @param resourceType
     * @return
     * @throws PersistenceException
     */
    public ResourceTypeSummary getSummaryByRole(ResourceType resourceType)
    throws PersistenceException   
    {
        // Wraps the type in a Handle. The private overload performs the SECURITY_ADMIN check.
        return getSummaryByRole(new Handle(resourceType));
    }


    /**
     * Restores all the roles known, the associated accesses of the allObjects for each the role 
     * (as well as the owners) and put into the resultant roleSummaryMap.
     * @param resourceType
     * @return
     * @throws PersistenceException
     */
    private ResourceTypeSummary getSummaryByRole(Handle resourceType)
    throws PersistenceException   
    {
        // Only SECURITY_ADMIN may see type-wide summaries, and the check runs before the delegate
        // reads anything.
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The delegate is resolved by class, method name and parameter types, so these three must
        // stay in step with the method it runs.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                ResourceTypeSummary.class, "getSummaryByRole", new Class[] {Handle.class}, resourceType);

        return (ResourceTypeSummary)scope.executeDelegate(delegate);
    }
    

    /**
     * Restores all the roles known, the associated accesses of the allObjects for each the role 
     * (as well as the owners) and put into the resultant roleSummaryMap.
     * @param resourceType
     * @return
     * @throws PersistenceException
     */
    public ResourceTypeSummary getSummaryByAction(ResourceType resourceType)
    throws PersistenceException   
    {
        return getSummaryByAction(new Handle(resourceType));
    }
    
    
    /**
     * This Handle overload is public as well, so it repeats the SECURITY_ADMIN check itself
     * instead of relying on the ResourceType overload.
     */
    public ResourceTypeSummary getSummaryByAction(Handle resourceType)
    throws PersistenceException   
    {
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                ResourceTypeSummary.class, "getSummaryByAction", new Class[] {Handle.class}, resourceType);

        return (ResourceTypeSummary)scope.executeDelegate(delegate);
    }
    

    /**
     * Restores all the roles know, the associated roles of the resource 
     * (as well as the owners) and put into the resultant resourceSummaryList.
     * @param resource
     * @return
     * @throws PersistenceException
     * @throws AuthorizationException
     */
    public ResourceTypeSummary getResourceSummaryByAction(Resource resource)
    throws PersistenceException, AuthorizationException
    {
        // Permission is checked on the Resource before it is wrapped in a Handle, because the
        // check needs its resource type. The private Handle overloads do no check of their own.
        assertManagePermissions(resource);

        return getResourceSummaryByAction(new Handle(resource));
    }

    
    /**
     * Restores all the roles know, the associated roles of the resource 
     * (as well as the owners) and put into the resultant resourceSummaryList.
     * @param resource
     * @return
     * @throws PersistenceException
     */
    private ResourceTypeSummary getResourceSummaryByAction(Handle resource)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                ResourceTypeSummary.class, "getResourceSummaryByAction", new Class[] {Handle.class}, resource);

        return (ResourceTypeSummary)scope.executeDelegate(delegate);
    }
    


    /**
     * Restores all the roles known, the associated accesses for the resource 
     * (as well as the owners based upon the roles) and put into the resultant resourceSummaryList.
     * @param resource
     * @return
     * @throws PersistenceException
     * @throws AuthorizationException
     */
    public ResourceTypeSummary getResourceSummaryByRole(Resource resource)
    throws PersistenceException, AuthorizationException
    {
        // Same check as getResourceSummaryByAction. It must stay in this public method, since the
        // Handle overload does not check.
        assertManagePermissions(resource);
        return getResourceSummaryByRole(new Handle(resource));
    }


    /**
     * Restores all the roles known, the associated accesses for the resource 
     * (as well as the owners based upon the roles) and put into the resultant resourceSummaryList.
     * @param resource
     * @return
     * @throws PersistenceException
     */
    private ResourceTypeSummary getResourceSummaryByRole(Handle resource)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                ResourceTypeSummary.class, "getResourceSummaryByRole", new Class[] {Handle.class}, resource);

        return (ResourceTypeSummary)scope.executeDelegate(delegate);
    }


    /**
     * @param resource
     * @throws PersistenceException
     * @throws AuthorizationException
     */
    private void assertManagePermissions(Resource resource)
    throws PersistenceException, AuthorizationException
    {
        // Check that the listed resource type for this resource can be secured.
        // Don't be able to change security based on whether it is true or false, 
        // presume that it returns null if not possible and non null if it is.
        if (resource.getResourceType().getActionByName("security") != null 
              && !Authority.getInstance().hasSecurityManagement(resource))
        {
            // Only types that offer an action named exactly "security" are gated. For any other
            // type this passes without consulting Authority. The type's actions must be set, or
            // getActionByName throws first.
            throw new AuthorizationException(
                    "Security Exception: You do not have permission to manage security on this resource");
        }
    }
}
