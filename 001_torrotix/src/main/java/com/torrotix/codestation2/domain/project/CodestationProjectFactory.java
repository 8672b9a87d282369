package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.query.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Singleton that restores Codestation projects and presents Anthill build profiles as
 * AnthillProject wrappers, so callers can handle both kinds together. Nearly every method works
 * through UnitOfWork.getCurrent(), so it must be called inside a unit of work.
 */
public class CodestationProjectFactory 
extends Factory {
    /**
     * A static reference to the single instance of this class. 
     */
    private static CodestationProjectFactory instance =
        new CodestationProjectFactory();  
        
    /**
     * Retrieves the static instance of the CodestationProjectFactory.
     */
    public static CodestationProjectFactory getInstance() {
        // The instance is created eagerly when the class loads, so every caller shares this one
        // object.
        return instance;
    }
    
    /**
     * A Comparator for comparing any two CodestationCompatibleProjects 
     * using their names.
     */
    private static class CodestationCompatableProjectNameComparator 
    implements Comparator<CodestationCompatableProject> {
        public int compare(CodestationCompatableProject o1, 
                CodestationCompatableProject o2) {
            // Every element compared must also be a Persistent, or this cast throws
            // ClassCastException.
            return new Persistent.NameComparator().compare((Persistent) o1, (Persistent) o2);
        }
    }
    
    private static class CodestationCompatableProjectSummaryNameComparator 
    implements Comparator<CodestationCompatableProjectSummary> {
        public int compare(CodestationCompatableProjectSummary o1, 
                CodestationCompatableProjectSummary o2) {
            // Plain String ordering: case-sensitive, so "Zeta" sorts before "alpha". A summary
            // with a null name throws NullPointerException.
            return o1.getName().compareTo(o2.getName());
        }
    }
    
    /**
     * Creates a new instance of CodestationProjectFactory. 
     */
    protected CodestationProjectFactory() {}

    /**
     * Retrieves the CodestationProject with the specified id. The unit of work must be
     * available. 
     * 
     * @param id The id of the project to retrieve. May not be null.
     * @return The project object from persistence. May be null if none exists
     * with the specified id.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationProject restore(Long id) 
    throws PersistenceException {

        // Returns null when no project has this id rather than throwing.
        UnitOfWork scope = UnitOfWork.getCurrent();

        return scope.restore(CodestationProject.class, id);        
    }

    /**
     * Retrieves all the AnthillProjects and Codestation projects.
     * The unit of work must be available. 
     * 
     * @return The array of projects from persistence.
     *         Will never be null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProject[] restoreAll() 
    throws PersistenceException {
        ArrayList<CodestationCompatableProject> resultList = new ArrayList<CodestationCompatableProject>();
        // Anthill entries are added first. The sort below is stable, so on equal names an Anthill
        // project stays ahead of a Codestation one.
        resultList.addAll(Arrays.asList(restoreAllAnthill()));
        resultList.addAll(Arrays.asList(restoreAllCodestation()));
        CodestationCompatableProject[] result = new CodestationCompatableProject[resultList.size()];
        resultList.toArray(result);

        // Re-sorting is needed because each part was sorted on its own. The merged list then
        // interleaves both kinds by name. Duplicate names are kept, not merged.
        Arrays.sort(result, new CodestationCompatableProjectNameComparator());

        return result;
    }       
    
    /**
     * Retrieves all active AnthillProjects and all codestation projects.
     * The unit of work must be available. 
     * 
     * @return The array of active projects from persistence.
     *         Will never be null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProject[] restoreAllActive() 
    throws PersistenceException {
        ArrayList<CodestationCompatableProject> resultList = new ArrayList<CodestationCompatableProject>();
        resultList.addAll(Arrays.asList(restoreAllActiveAnthill()));
        // Only the Anthill side is filtered to active profiles; every Codestation project is
        // included.
        resultList.addAll(Arrays.asList(restoreAllCodestation()));
        CodestationCompatableProject[] result = new CodestationCompatableProject[resultList.size()];
        resultList.toArray(result);

        Arrays.sort(result, new CodestationCompatableProjectNameComparator());

        return result;
    }       

    /**
     * Retrieves summaries of all Anthill and Codestation projects like the provided name,
     * sorted by name. The unit of work must be available. 
     * 
     * @param name The name query. May not be blank.
     * @return The matching project summaries.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProjectSummary[] restoreAllLikeName(String name) 
    throws PersistenceException {
        ArrayList<CodestationCompatableProjectSummary> resultList = new ArrayList<CodestationCompatableProjectSummary>();
        
        // A null or whitespace-only name throws IllegalArgumentException. The name is trimmed, so
        // " core " searches for "core".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        // Both searches validate and trim again. Trimming an already trimmed name changes nothing.
        resultList.addAll(Arrays.asList(restoreAllAnthillLikeName(name.trim())));
        
        resultList.addAll(Arrays.asList(restoreAllCodestationLikeName(name.trim())));
        
        CodestationCompatableProjectSummary[] result = new CodestationCompatableProjectSummary[resultList.size()];
        resultList.toArray(result);
        
        // The delegates return unsorted summaries, so this is the only ordering the combined
        // result gets.
        Arrays.sort(result, new CodestationCompatableProjectSummaryNameComparator());

        return result;
    }
    
    /**
     * Retrieves all the AnthillProjects. The unit of work must be available. 
     * 
     * @return The array of projects from persistence.
     *         Will never be null.
     * @exception PersistenceException if an error occurs.
     */
    public AnthillProject[] restoreAllAnthill() 
    throws PersistenceException {
        // A new AnthillProject wrapper is built for each profile on every call, so wrappers from
        // separate calls are different objects.
        BuildProfile[] profileArray = BuildProfileFactory.getInstance().restoreAll();
        ArrayList<AnthillProject> resultList = new ArrayList<AnthillProject>(profileArray.length);
        for (BuildProfile element : profileArray) {
            resultList.add(new AnthillProject(element));
        }
        AnthillProject[] result = new AnthillProject[resultList.size()];
        resultList.toArray(result);

        Arrays.sort(result, new CodestationCompatableProjectNameComparator());

        return result;
    }
    
    /**
     * Retrieves all ACTIVE AnthillProjects. The unit of work must be available. 
     * 
     * @return The array of projects from persistence
     *         Will never be null.
     * @exception PersistenceException if an error occurs.
     */
    public AnthillProject[] restoreAllActiveAnthill() 
    throws PersistenceException {
        // Only active build profiles are wrapped here.
        BuildProfile[] profileArray = BuildProfileFactory.getInstance().restoreAllActive();
        ArrayList<AnthillProject> resultList = new ArrayList<AnthillProject>(profileArray.length);
        for (BuildProfile element : profileArray) {
            resultList.add(new AnthillProject(element));
        }
        AnthillProject[] result = new AnthillProject[resultList.size()];
        resultList.toArray(result);

        Arrays.sort(result, new CodestationCompatableProjectNameComparator());

        return result;
    }
    
    /**
     * Retrieves the CodestationCompatableProject with the specified project and workflow names if one exists, else returns null. The unit of work must be available. 
     * 
     * @param projectName The name of the project to retrieve. May not be null.
     * @param workflowName The name of the workflow to retrieve. May not be null.
     * @return The CodestationCompatableProject object or null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProject restoreAnthillForName(String projectName, String workflowName) 
    throws PersistenceException {
        CodestationCompatableProject result = null;
        // Returns null, not an exception, when the project, the workflow, or the workflow's build
        // profile is missing.
        Project project = ProjectFactory.getInstance().restoreForName(projectName);
        if(project != null) {
            Workflow workflow  = project.getWorkflow(workflowName);
            if (workflow != null && workflow.getBuildProfile() != null) {
                result = new AnthillProject(workflow.getBuildProfile());
            }
        }
        return result;
    }
    
    /**
     * Retrieves the CodestationCompatableProject with the specified project name and workflow Id if one exists, else returns null. The unit of work must be available. 
     * 
     * @param projectName The name of the project to retrieve. May not be null.
     * @param workflowId The id of the workflow to retrieve. May not be null.
     * @return The CodestationCompatableProject object or null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProject restoreAnthillForProjectNameAndWorkflowId(String projectName, Long workflowId) 
    throws PersistenceException {
        CodestationCompatableProject result = null;
        Project project = ProjectFactory.getInstance().restoreForName(projectName);
        if(project != null) {
            Workflow workflow  = project.getWorkflow(workflowId);
            if (workflow != null && workflow.getBuildProfile() != null) {
                result = new AnthillProject(workflow.getBuildProfile());
            }
        }
        return result;
    }
    
    /**
     * Retrieves the CodestationCompatableProject with the specified project Id and workflow name if one exists, else returns null. The unit of work must be available. 
     * 
     * @param projectId The id of the project to retrieve. May not be null.
     * @param workflowName The name of the workflow to retrieve. May not be null.
     * @return The CodestationCompatableProject object or null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProject restoreAnthillForProjectIdAndWorkflowName(Long projectId, String workflowName) 
    throws PersistenceException {
        CodestationCompatableProject result = null;
        Project project = ProjectFactory.getInstance().restore(projectId);
        if(project != null) {
            Workflow workflow  = project.getWorkflow(workflowName);
            if (workflow != null && workflow.getBuildProfile() != null) {
                result = new AnthillProject(workflow.getBuildProfile());
            }
        }
        return result;
    }
    
    /**
     * Retrieves the CodestationCompatableProject with the specified project Id and workflow Id. The unit of work must be available. 
     * 
     * @param projectId The id of the project to retrieve. May not be null.
     * @param workflowId The id of the workflow to retrieve. May not be null.
     * @return The CodestationCompatableProject object or null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProject restoreAnthillForId(Long projectId, Long workflowId) 
    throws PersistenceException {
        CodestationCompatableProject result = null;
        Project project = ProjectFactory.getInstance().restore(projectId);
        if(project != null) {
            Workflow workflow  = project.getWorkflow(workflowId);
            if (workflow != null && workflow.getBuildProfile() != null) {
                result = new AnthillProject(workflow.getBuildProfile());
            }
        }
        return result;
    }
    
    /**
     * Retrieves the CodestationCompatableProject with the specified workflow Id if one exists, else returns null. The unit of work must be available. 
     * 
     * @param workflowId The id of the workflow to retrieve. May not be null.
     * @return The CodestationCompatableProject object or null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProject restoreAnthillForId(Long workflowId) 
    throws PersistenceException {
        CodestationCompatableProject result = null;
        // The workflow is found by id alone, with no project check.
        Workflow workflow  = WorkflowFactory.getInstance().restore(workflowId);
        if(workflow != null && workflow.getBuildProfile() != null) {
            result = new AnthillProject(workflow.getBuildProfile());
        }
        return result;
    }
    
    /**
     * Retrieves all the Codestation projects. The unit of work must be available. 
     * 
     * @return The array of projects from persistence.
     *         Will never be null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationProject[] restoreAllCodestation() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The unit of work returns Persistent[], which cannot be cast to CodestationProject[].
        // Each element is copied into a typed array instead, and a non-CodestationProject element
        // would throw ArrayStoreException.
        Persistent[] temp = scope.restoreAll(CodestationProject.class);
        CodestationProject[] result = new CodestationProject[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        Arrays.sort(result, new CodestationCompatableProjectNameComparator());

        return result;
    }
    
    /**
     * Restores CodestationProjects based on the supplied filter.
     * @param filter the filter to use. must not be null.
     * @return a QueryResult of the filtered CodestationProjects.
     * @throws PersistenceException
     */
    public QueryResult<CodestationProject> restoreCodestationWithFilter(CodestationProjectQueryFilter filter)
    throws PersistenceException {
        UnitOfWork.getCurrent();
        // A null filter throws NullPointerException from Validate.notNull before any query runs.
        Validate.notNull(filter, "Filter can not be null");
        // The query is chosen by method name and parameter types passed as data. A rename or
        // change of signature must be matched in these arguments.
        GenericDelegate delegate = new GenericDelegate(
                CodestationProject.class,
                "restoreCodestationWithFilter",
                new Class[] { CodestationProjectQueryFilter.class },
                filter);
        
        // Unchecked cast: element types in the QueryResult are not verified here.
        return (QueryResult) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    /**
     * Returns an array of all CodestationProjects in the specified folder.
     */
    public CodestationProject[] restoreAllCodestationForFolder(Folder folder) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(CodestationProject.class,
                "restoreAllForFolder", 
                new Class[] {Handle.class}, 
                new Handle(folder));

        CodestationProject[] result = (CodestationProject[]) scope.executeDelegate(delegate);

        // Sorts the delegate's array in place. A null result would throw NullPointerException
        // here.
        Arrays.sort(result, new CodestationCompatableProjectNameComparator());

        return result;
    }    

    /**
     * Returns an array of all Codestation projects associated with the given lifecycle model.
     * 
     * @param lcm the lifecycle model.
     * @return the projects, sorted by name.
     * @throws PersistenceException
     */
    public CodestationProject[] restoreAllCodestationForLifeCycleModel(LifeCycleModel lcm) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(CodestationProject.class,
                "restoreAllForLifeCycleModel", 
                new Class[] {Handle.class}, 
                Handle.valueOf(lcm));

        CodestationProject[] result = (CodestationProject[]) scope.executeDelegate(delegate);

        Arrays.sort(result, new CodestationCompatableProjectNameComparator());

        return result;
    }    
    
    /**
     * Retrieves the Codestation Project with the specified name if one exists else returns null. 
     * The unit of work must be available. 
     * 
     * @param name The name of the project to retrieve. May not be null.
     * @return The project object from persistence or null.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationProject restoreForName(String name) 
    throws PersistenceException {
    	UnitOfWork scope = UnitOfWork.getCurrent();
        
    	// A null or blank name throws IllegalArgumentException. The lookup uses the trimmed name.
    	Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
    	Delegate del = new RestoreForNameDelegate(CodestationProject.class, name.trim());
    	CodestationProject result = (CodestationProject) scope.executeDelegate(del);
    	
    	// Null when no Codestation project has that name.
    	return result;
    }
    
    /**
     * Retrieves ALL of the Codestation Projects like the provided name.
     * The unit of work must be available. 
     * 
     * @param name The name query. May not be blank.
     * @return The matching CodestationProjectSummaries.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProjectSummary[] restoreAllCodestationLikeName(String name)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
            
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        // Returns summaries rather than CodestationProject objects, so this uses the
        // non-persistent delegate.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(CodestationProject.class,
                "restoreAllCodestationLikeName",
                new Class[] { String.class },
                name.trim());

        // Left unsorted; restoreAllLikeName sorts the merged result.
        CodestationCompatableProjectSummary[] result = (CodestationCompatableProjectSummary[]) scope.executeDelegate(delegate);            

        return result;
    }
    
    /**
     * Retrieves the Anthill BuildProfiles like the provided name as CodestationCompatableProjectSummaries.
     * The unit of work must be available. 
     * 
     * @param name The name query. May not be blank.
     * @return The matching BuildProfileSummaries as CodestationCompatableProjectSummaries.
     * @exception PersistenceException if an error occurs.
     */
    public CodestationCompatableProjectSummary[] restoreAllAnthillLikeName(String name)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
            
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        // The delegate is keyed to CodestationProject.class even though it searches Anthill build
        // profiles. The method name selects the query.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(CodestationProject.class,
                "restoreAllAnthillLikeName",
                new Class[] { String.class },
                name.trim());

        CodestationCompatableProjectSummary[] result = (CodestationCompatableProjectSummary[]) scope.executeDelegate(delegate);            

        return result;
    }
}
