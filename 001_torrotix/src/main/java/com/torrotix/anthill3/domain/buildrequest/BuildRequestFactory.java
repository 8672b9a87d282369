/*
 * Looks up build requests and related values through the current UnitOfWork. Each query method
 * builds a delegate that names a method on BuildRequest, its parameter types and its arguments,
 * then hands it to executeDelegate. The filtering itself is done by that named method. List
 * queries get a Persistent[] back and copy it into a BuildRequest[]. Count and maximum queries use
 * GenericNonPersistentDelegate and cast the result to Integer or Long. One shared instance is
 * created when the class loads.
 */
package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.userprofile.UserProfileFactory;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.persistence.collections.PersistentHashMap;

public class BuildRequestFactory
        extends Factory {
    
    /**
     * Set once in the static block when the class initialises, before getInstance can be called.
     */
    private static BuildRequestFactory instance;
    
    static {
        instance = new BuildRequestFactory();
    }
    
    public static BuildRequestFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected BuildRequestFactory() {
    }
    
    /**
     * Restores by id in the current unit of work; this method adds no check on id before calling
     * UnitOfWork.restore.
     */
    public BuildRequest restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildRequest result = scope.restore(BuildRequest.class, id);
        return result;
    }
    
    /**
     * Runs the delegate method restoreForBuildLife for a single request, keyed by the build life's
     * id; bl must be non-null because its id is read before the query runs.
     */
    public BuildRequest restoreForBuildLife(BuildLife bl)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(BuildRequest.class, "restoreForBuildLife",
                new Class[] {Long.class}, bl.getId());
        
        return (BuildRequest) uow.executeDelegate(delegate);
    }
    
    /**
     * Same id-keyed lookup as restoreForBuildLife, but returns every matching request.
     */
    public BuildRequest[] restoreAllForBuildLife(BuildLife buildLife) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreAllForBuildLife", new Class[] {Long.class}, buildLife.getId());
        
        // The delegate result is typed Persistent[], so a new BuildRequest[] of the same length is
        // filled by System.arraycopy, which checks each element's type and throws
        // ArrayStoreException for any element that is not a BuildRequest.
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    /**
     * Passes a null project id down to restoreAll(Long).
     */
    public BuildRequest[] restoreAll() throws PersistenceException {
        return restoreAll(null);
    }

    /**
     * Passes the project id on with null status, start and quantity; restoreBuildLifeRequests
     * forwards those nulls unchanged to the delegate.
     */
    public BuildRequest[] restoreAll(Long projectId) throws PersistenceException {
        return restoreBuildLifeRequests(projectId, null, null, null);
    }

    public BuildRequest[] restoreRecentBuildLifeRequests() throws PersistenceException {
        return restoreRecentBuildLifeRequests(null);
    }

    /**
     * Same as restoreAll(projectId), except that quantity comes from
     * UserProfileFactory.getNumDashRows(); start stays null.
     */
    public BuildRequest[] restoreRecentBuildLifeRequests(Long projectId)
            throws PersistenceException {
        return restoreBuildLifeRequests(projectId, null, null,
                UserProfileFactory.getNumDashRows());
    }

    /**
     * Shared query behind restoreAll and restoreRecentBuildLifeRequests. The four arguments are
     * matched by position to the Class array, so the array and the argument list must be changed
     * together.
     */
    public BuildRequest[] restoreBuildLifeRequests(Long projectId, String statusName,
            Integer start, Integer quantity) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreBuildLifeRequests", new Class[] {Long.class, String.class, Integer.class,
                        Integer.class}, projectId, statusName, start, quantity);

        // Copied into a typed array as in restoreAllForBuildLife.
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);

        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    public BuildRequest[] restoreBuildLifeRequestsForBuildProfile(BuildProfile profile)
            throws PersistenceException {
        return restoreBuildLifeRequestsForBuildProfile(profile.getId());
    }

    public BuildRequest[] restoreBuildLifeRequestsForBuildProfile(Long profileId)
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();

        // A null id returns an empty array without running any query, even though the current unit
        // of work has already been fetched above.
        if (profileId == null) {
            return new BuildRequest[0];
        }
        
        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreBuildLifeRequestsForBuildProfile", new Class[] { Long.class }, profileId);

        BuildRequest[] result = (BuildRequest[]) uow.executeDelegate(delegate);
        return result;
    }

    /**
     * Wraps the requester in a new Handle so that the query receives a Handle argument, which is
     * the parameter type the delegate declares.
     */
    public BuildRequest[] restoreAllBuildLifeRequestsMadeBy(Persistent requester)
            throws PersistenceException {
        return restoreAllBuildLifeRequestsMadeBy(new Handle(requester));
    }

    public BuildRequest[] restoreAllBuildLifeRequestsMadeBy(Handle requester)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreAllBuildLifeRequestsMadeBy", new Class[] { Handle.class }, requester);

        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);

        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    /**
     * Passes the status enum instance itself, unlike restoreBuildLifeRequests, which takes a
     * status name string.
     */
    public BuildRequest[] restoreAllBuildLifeRequestsByStatus(BuildRequestStatusEnum status)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreAllBuildLifeRequestsByStatus", new Class[] { BuildRequestStatusEnum.class }, status);

        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);

        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    /**
     * The empty Class array selects the no-argument form of restoreAllForRecovery on the delegate
     * side.
     */
    public BuildRequest[] restoreAllForRecovery() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreAllForRecovery", new Class[0]);

        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);

        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }


    /**
     * Returns the requests whose batch context id matches. ContextStatusEnum.forRequest calls this
     * with a request's getRequestBatchId value.
     */
    public BuildRequest[] restoreAllForContext(Long contextId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreAllForContext", new Class[] {Long.class}, contextId);

        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    /**
     * Query with no arguments, followed by the same copy into a typed array as the other list
     * methods.
     */
    public BuildRequest[] restoreDelayedBuilds() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreDelayedBuilds", new Class[0]);

        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    /**
     * Both checks run before the unit of work is touched, so a missing profile, profile id or
     * context id fails at once with a PersistenceException instead of sending nulls to the query.
     */
    public BuildRequest restoreForBuildProfileAndContext(BuildProfile buildProfile, Long contextId)
            throws PersistenceException {

        if (buildProfile == null || buildProfile.getId() == null) {
            throw new PersistenceException("Build profile is required and it must have an id"
                    + " to query the request in the context for it.");
        }
        if (contextId == null) {
            throw new PersistenceException("Context id is required to query the request in it"
                    + " for the build profile.");
        }

        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildRequest.class,
                "restoreForBuildProfileAndContext", new Class[] {Long.class, Long.class},
                	buildProfile.getId(), contextId);

        // Single result; if the delegate returns null, the cast passes it through as null.
        return (BuildRequest) uow.executeDelegate(delegate);
    }

    /**
     * Uses the non-persistent delegate form, like countBuildLifeRequests, because the result is a
     * plain value cast to Long rather than a restored object.
     */
    public Long getMaximumBatchId() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildRequest.class,
                "getMaximumBatchId", new Class[0]);

        return (Long) uow.executeDelegate(delegate);
    }

    /**
     * Counts with both the project and status filters null; it takes the same filter pair as
     * restoreBuildLifeRequests.
     */
    public Integer countBuildLifeRequests() throws PersistenceException {
        return countBuildLifeRequests(null, null);
    }

    /**
     * The project id and status name are matched by position to the Class array; the result is
     * cast to Integer.
     */
    public Integer countBuildLifeRequests(Long projectId, String statusName)
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildRequest.class,
                "countBuildLifeRequests", new Class[] {Long.class, String.class},
                    projectId, statusName);

        return (Integer) uow.executeDelegate(delegate);
    }
    
    /**
     * Loads a request's properties on demand. It runs RestorePropertiesForBuildRequestDelegate in
     * the current unit of work and assigns the returned map straight to the request's
     * name2property field, replacing any earlier value. Because handleResult returns the result
     * unchanged, whatever restoreAllBuildRequestProps returns must be a PersistentHashMap, or the
     * cast throws ClassCastException.
     */
    protected void lazyRestorePropertiesForBuildRequest(BuildRequest buildRequest)
            throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new RestorePropertiesForBuildRequestDelegate(buildRequest);
        
        PersistentHashMap propMap = (PersistentHashMap) scope.executeDelegate(delegate);
        
        buildRequest.name2property = propMap;
    }
}
