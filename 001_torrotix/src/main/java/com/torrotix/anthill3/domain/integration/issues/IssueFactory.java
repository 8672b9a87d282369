package com.torrotix.anthill3.domain.integration.issues;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 *  Factory for managing the retrieval of Issue
 *  instances.
 */
public class IssueFactory extends Factory {
    // Class init  ///////////////////////////////////////////////////////////////////////////////
    
    /** The singleton instance of the factory */
    private static IssueFactory instance = new IssueFactory();
    
    /**
     * Returns the singleton instance of the factory.
     * 
     * @return An IssueFactory object
     */
    public static IssueFactory getInstance() {
        // One shared instance holds no state. Every method works through the unit of work current
        // at call time.
        return instance;
    }
    
    // Constructors  /////////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor
     */
    protected IssueFactory() {
    }
    
    
    // Restore methods  //////////////////////////////////////////////////////////////////////////

    /**
     *  Restores the Issue with the given id.
     *  
     * @param id The unique identifier for a single Issue
     *  
     * @return The Issue with that id
     * 
     * @throws PersistenceException
     */
    public Issue restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The id is restored through the current unit of work and the result is cast to Issue.
        Issue result = scope.restore(Issue.class, id);
        
        return result;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Factory#restoreAll()
     * 
     * @return All Issues
     * @throws PersistenceException
     */
    public Issue[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] temp = scope.restoreAll(Issue.class);
        Issue[] result = new Issue[temp.length];
        // A Persistent[] cannot be cast to Issue[], so the elements are copied into a typed array.
        // An empty result gives an empty array.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    
    /**
     * @param changeSet
     * 
     * @return an array of Issues
     * @throws PersistenceException
     */
    public Issue[] restoreAllForChangeSet(RepositoryChangeSet changeSet)
    throws PersistenceException {
        // Only the change set's id reaches the query. The handle just carries it.
        return restoreAllForChangeSet(new Handle(changeSet));
    }
    

    /**
     * @param changeSet
     * 
     * @return An array of Issues
     * @throws PersistenceException
     */
    public Issue[] restoreAllForChangeSet(Handle changeSet)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The method name and parameter types select the query to run, so they must match it
        // exactly. The handle is reduced to its Long id here.
        GenericDelegate delegate =
            new GenericDelegate(Issue.class, "restoreAllForChangeSet",
                                new Class[] {Long.class}, changeSet.getId());
        return (Issue[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * @param buildLife
     * 
     * @return an array of Issues
     * @throws PersistenceException
     */
    public Issue[] restoreAllForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        return restoreAllForBuildLife(new Handle(buildLife));
    }
    

    /**
     * @param buildLife
     * 
     * @return An array of Issues
     * @throws PersistenceException
     */
    public Issue[] restoreAllForBuildLife(Handle buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate =
            new GenericDelegate(Issue.class, "restoreAllForBuildLife",
                                new Class[] {Long.class}, buildLife.getId());
        return (Issue[]) scope.executeDelegate(delegate);
    }

    /**
     * @param project
     * @return An array of Issues
     * @throws PersistenceException
     */
    public Issue[] restoreAllForProject(Project project) 
    throws PersistenceException {
        return restoreAllForProject(new Handle(project));
    }
 
    /**
     * @param project
     * @return An array of Issues
     * @throws PersistenceException
     */
    public Issue[] restoreAllForProject(Handle project) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del =
            new GenericDelegate(Issue.class, "restoreAllForProject",
                    new Class[] {Long.class}, project.getId());
        return (Issue[]) scope.executeDelegate(del);
    }
    
    
    
    /**
     * @return the count of all issues in the database
     */
    public Integer getCount() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del =
            new GenericNonPersistentDelegate(Issue.class, "getCount",
                    new Class[0]);
        return (Integer) scope.executeDelegate(del);
    }
    
    
    
    /**
     * @param project
     * 
     * @return The count of issues for a specific project.
     */
    public Integer getCountForProject(Project project) 
    throws PersistenceException {
        return getCountForProject(new Handle(project));
    }
    
    
    /**
     * @param projectHandle
     * 
     * @return The count of issues for a specific project.
     */
    public Integer getCountForProject(Handle projectHandle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del =
            new GenericNonPersistentDelegate(Issue.class, "getCountForProject",
                    new Class[] {Handle.class}, projectHandle);
        return (Integer) scope.executeDelegate(del);
    }

    
    
    /**
     * Retrieves the number of issues for a workflow.
     * 
     * @param workflow The Workflow to count the issues of
     * 
     * @return The Integer count of issues that belong to this workflow
     */
    public Integer getCountForWorkflow(Workflow workflow) 
    throws PersistenceException {
        return getCountForWorkflow(new Handle(workflow));
    }
    
    
    /**
     * Retrieves the number of issues for a workflow.
     * 
     * @param workflowHandle The Workflow to count the issues of
     * 
     * @return The Integer count of issues that belong to this workflow
     */
    public Integer getCountForWorkflow(Handle workflowHandle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del =
            new GenericNonPersistentDelegate(Issue.class, "getCountForWorkflow", new Class[] {Handle.class},
                    workflowHandle);
        return (Integer)scope.executeDelegate(del);
    }
    
    /**
     * Returns all the issues for an issueTracker
     * 
     * @param issueTracker
     * 
     * @return an array of issues
     * 
     * @throws PersistenceException
     */
    public Issue[] restoreAllForIssueTracker(IssueTracker issueTracker) 
    throws PersistenceException {
        return restoreAllForIssueTracker(new Handle(issueTracker));
    }

    
    /**
     * Returns all the issues for an issueTracker
     * 
     * @param issueTracker
     * 
     * @return an array of issues
     * 
     * @throws PersistenceException
     */
    public Issue[] restoreAllForIssueTracker(Handle issueTracker) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del =
            new GenericDelegate(Issue.class, "restoreAllForIssueTracker",
                                new Class[] {Long.class}, issueTracker.getId());
        return (Issue[]) scope.executeDelegate(del);
    }
    
    /**
     * Returns the issue for a particular issue tracker and issue id
     * 
     * @param issueTracker
     * @param issueId
     * 
     * @return The Issue
     * @throws PersistenceException
     */
    public Issue restoreForIssueTrackerAndIssueId(IssueTracker issueTracker, String issueId) 
    throws PersistenceException {
        // A tracker not yet stored cannot own stored issues, so null is returned and no query is
        // made.
        if (issueTracker.isNew()) {
            return null;
        }
        return restoreForIssueTrackerAndIssueId(new Handle(issueTracker), issueId);
    }
    
    /**
     * Returns the issue for a particular issue tracker id and issue id
     * 
     * @param issueTracker
     * @param issueId
     * 
     * @return The Issue
     * @throws PersistenceException
     */
    public Issue restoreForIssueTrackerAndIssueId(Handle issueTracker, String issueId) 
    throws PersistenceException {
        // A handle without an id gives null with no query. The handle itself must not be null.
        if (issueTracker.getId() == null) {
            return null;
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate del =
            new GenericDelegate(Issue.class, "restoreForIssueTrackerAndIssueId",
                                new Class[] {Long.class, String.class}, issueTracker.getId(), issueId);
        return (Issue) scope.executeDelegate(del);
    }
}
