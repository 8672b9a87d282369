package com.torrotix.anthill3.domain.summary.buildworkflow;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.summary.BuildWorkflowSummaryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton. All restores run against the UnitOfWork current at the time of the call.
 */
public class BuildWorkflowSummaryFactory extends Factory {
    private static BuildWorkflowSummaryFactory instance = new BuildWorkflowSummaryFactory();

    public static BuildWorkflowSummaryFactory getInstance() {
        return instance;
    }
    
    protected BuildWorkflowSummaryFactory() {
    }

    /**
     * @param id the id of the BuildWorkflowSummary to retrieve
     * @return the BuildWorkflowSummary with the specified id
     * @throws PersistenceException
     */
    public BuildWorkflowSummary restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildWorkflowSummary result = scope.restore(BuildWorkflowSummary.class, id);

        return result;
    }
    
    /**
     * @return all BuildWorkflowSummarys in the db
     * @throws PersistenceException
     */
    public BuildWorkflowSummary[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // restoreAll returns Persistent[], so its elements are copied into a typed array for the
        // result.
        Persistent[] temp = scope.restoreAll(BuildWorkflowSummary.class);
        BuildWorkflowSummary[] result = new BuildWorkflowSummary[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    /**
     * Get The Latest BuildWorkflowSummary of the Project
     *  
     * @param projectId the id of the project
     * @return The latest BuildWorkflowSummary of each profile of the project
     * @throws PersistenceException 
     */
    public BuildWorkflowSummary[] restoreLatestBuildWorkflowSummaryForEachProfileOfProject(Long projectId) throws PersistenceException {
        // The result has one entry per active profile, in the order the profiles are returned.
        List<BuildWorkflowSummary> buildLifeSummaryList = new ArrayList<BuildWorkflowSummary>();
        NamedHandle projectHandle = ProjectFactory.getInstance().restoreNamedHandle(projectId);

        // for each profile in the project get the latest buildlife...
        BuildProfile[] profiles = BuildProfileFactory.getInstance()
            .restoreAllActiveForProject(projectHandle);
        for (BuildProfile profile : profiles) {
            BuildWorkflowSummary summary = BuildWorkflowSummaryService.getInstance()
                .getLatestForProfile(profile);
            
            // If the profile never ran, then create a new empty one
            if (summary == null) {
                // Placeholder for a profile with no summary. It carries only project, profile and
                // workflow ids and names, and its requesterHandle, dates and status are null.
                summary = new BuildWorkflowSummary();
                summary.projectId = projectId;
                summary.profileId = profile.getId();
                summary.workflowId = profile.getWorkflowNamedHandle().getId();
                summary.projectName = projectHandle.getName();
                summary.workflowName = profile.getWorkflowNamedHandle().getName();
            }
                
            buildLifeSummaryList.add(summary);
        }

        BuildWorkflowSummary[] result = new BuildWorkflowSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    /**
     * Get The Latest BuildWorkflowSummary of Profile
     * 
     * @throws PersistenceException 
     */
    public BuildWorkflowSummary restoreLatestBuildWorkflowSummaryForProfile(Long profileId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The method name and parameter types given here must match the persistence-side method
        // the delegate invokes. A mismatch only shows up at run time.
        GenericDelegate delegate = new GenericDelegate(
                BuildWorkflowSummary.class, 
                "restoreLatestBuildWorkflowSummaryForProfile", 
                new Class[] {Long.class}, 
                profileId);
        BuildWorkflowSummary result = (BuildWorkflowSummary) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * @param buildLifeId the id of the build life
     * @return the BuildWorkflowSummary for the specified build life
     * @throws PersistenceException
     */
    public BuildWorkflowSummary restoreForBuildLifeId(Long buildLifeId)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildWorkflowSummary.class, 
                "restoreForBuildLifeId", 
                new Class[] {Long.class}, 
                buildLifeId);
        
        return (BuildWorkflowSummary) uow.executeDelegate(delegate);
    }
    
    /**
     * Get BuildWorkflowSummaries based on criteria
     * 
     * @throws PersistenceException
     */
    public BuildWorkflowSummary[] restoreForCriteria(BuildWorkflowSummaryCriteria criteria)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The criteria object is passed as given, so changes made to it before this call returns
        // affect the query.
        GenericDelegate delegate = new GenericDelegate(
                BuildWorkflowSummary.class, 
                "restoreForCriteria", 
                new Class[] { BuildWorkflowSummaryCriteria.class }, 
                criteria);
        
        return (BuildWorkflowSummary[]) uow.executeDelegate(delegate);
    }
}
