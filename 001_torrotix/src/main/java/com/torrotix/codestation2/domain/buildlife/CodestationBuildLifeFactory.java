/*
 * Provides one shared instance that finds stored CodestationBuildLife objects and their statuses.
 * Every lookup runs through the current UnitOfWork, either as a direct restore by class or by
 * building a delegate that names a query method, its argument types and its arguments, and having
 * the unit of work execute it. The many public overloads wrap projects and statuses in handles and
 * funnel into a few private methods. The previous and next single lookups ask the array query for
 * one entry and take the first.
 */
package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.codestation2.domain.project.CodestationProject;

import java.util.Arrays;

/**
 * A database access class that is responsible for interacting with CodestationBuildLife objects.
 */
public class CodestationBuildLifeFactory extends Factory {

	/**
	 * Created eagerly when the class loads; getInstance always returns this same object.
	 */
	private static CodestationBuildLifeFactory instance = new CodestationBuildLifeFactory();
    
	public static CodestationBuildLifeFactory getInstance() {
		return instance;
	}

	/**
	 * Constructor
	 */
    protected CodestationBuildLifeFactory() {
        super();
    }
    
    /**
     * Restores by id within the caller's current unit of work, so the result belongs to that
     * scope.
     */
    public CodestationBuildLife restore(Long id) throws PersistenceException {        
        UnitOfWork scope = UnitOfWork.getCurrent();
        CodestationBuildLife result = scope.restore(CodestationBuildLife.class, id);
        
        return result;
    }
    
    /**
     * Get all CodestationBuildLife objects
     * 
     * @return array of all buildlifes
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The unit of work returns the untyped Persistent[]; the lines below copy it into a typed
        // array.
        Persistent[] temp = scope.restoreAll(CodestationBuildLife.class);
        CodestationBuildLife[] result = new CodestationBuildLife[temp.length];
        // The result is sized exactly to temp, so toArray fills it in place and the returned array
        // is the one already assigned.
        Arrays.asList(temp).toArray(result);
        return result;
    }
    
    /** 
     * Restore BuildLives by project.
     * 
     * @param project
     * @return CodestationBuildLife[] array of BuildLifes
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restoreAllForProject(CodestationProject project) 
    throws PersistenceException {
        CodestationBuildLife[] result = null;
        
        // A project without an id has never been stored, so nothing can refer to it; an empty
        // array is returned without running a query.
        if (project.getId() == null) {
            result = new CodestationBuildLife[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
       
        return result;
    }
    
    /** 
     * Restore BuildLives by project.
     * 
     * @param handle handle of the project
     * @return CodestationBuildLife[] array of buildlifes
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restoreAllForProject(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The project's id is passed as a Long to match the declared parameter type Long.class.
        GenericDelegate delegate = new GenericDelegate(
                CodestationBuildLife.class, 
                "restoreAllForProject", //$NON-NLS-1$ 
                new Class[] {Long.class}, 
                handle.getId());
        CodestationBuildLife[] result = 
            (CodestationBuildLife[]) scope.executeDelegate(delegate);
        
        return result;
    }
    
    /** 
     * Restore the priorMostRecent with a SUCCESS status for the given project
     * 
     * @param project
     * @return
     * @throws PersistenceException
     */
    public CodestationBuildLife restorePriorMostRecentSuccessForProject(CodestationProject project)
    throws PersistenceException {
        // SUCCESS comes from the project's own status group, so each project can supply its own
        // success status.
        return restorePriorMostRecentForProjectAndStatus(project, project.getStatusGroup().SUCCESS());
    }
    
    /** 
     * Restore the priorMostRecent with a FAILURE status for the given project
     * 
     * @param project
     * @return
     * @throws PersistenceException
     */
    public CodestationBuildLife restorePriorMostRecentFailureForProject(CodestationProject project)
    throws PersistenceException {
        return restorePriorMostRecentForProjectAndStatus(project, project.getStatusGroup().FAILURE());
    }

    public CodestationBuildLife restorePriorMostRecentForProjectAndStatus(CodestationProject project, 
            Status status) throws PersistenceException {
        // Both arguments are wrapped in handles without null checks, unlike the three-argument
        // public overload below.
        return restorePriorMostRecentForProjectAndStatus(new Handle(project), new Handle(status));
    }
    
    private CodestationBuildLife restorePriorMostRecentForProjectAndStatus(Handle projectHandle, 
            Handle statusHandle) throws PersistenceException {
        // Passes null for the stamp value, so only the project and status handles are given to the
        // query.
        return restoreMostRecentForProjectAndStatusAndStampValue(projectHandle, statusHandle, null);
    }
    
    public CodestationBuildLife restoreMostRecentForProjectAndStampValue(CodestationProject project, 
            String stampValue) throws PersistenceException {
        return restoreMostRecentForProjectAndStampValue(new Handle(project), stampValue);
    }
    
    private CodestationBuildLife restoreMostRecentForProjectAndStampValue(Handle projectHandle, 
            String stampValue) throws PersistenceException {
        // Passes a null status handle, so only the project handle and stamp value are given to the
        // query.
        return restoreMostRecentForProjectAndStatusAndStampValue(projectHandle, null, stampValue);
    }
    
    public CodestationBuildLife restoreMostRecentForProjectAndStatusAndStampValue(CodestationProject project, 
            Status status, String stampValue) throws PersistenceException {
        // A null project or status becomes a null handle instead of being passed to the Handle
        // constructor.
        return restoreMostRecentForProjectAndStatusAndStampValue(
                (project == null ? null : new Handle(project)), 
                (status == null ? null : new Handle(status)), 
                stampValue);
    }
    
    private CodestationBuildLife restoreMostRecentForProjectAndStatusAndStampValue(Handle projectHandle, 
            Handle statusHandle, String stampValue) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        CodestationBuildLife result = null;
        
        // The argument order here must match the three declared parameter types: project handle,
        // status handle, stamp string.
        GenericDelegate delegate = new GenericDelegate(
                CodestationBuildLife.class, 
                "restoreMostRecentStatusForProjectAndStatusAndStampValue", //$NON-NLS-1$ 
                new Class[] {Handle.class, Handle.class, String.class}, 
                projectHandle, statusHandle, stampValue);
        result = (CodestationBuildLife) scope.executeDelegate(delegate);
        
        return result;
    }
    
    /** 
     * 
     * @deprecated Use restoreForCodestationBuildLifeProperty instead.
     * @param name
     * @param value
     * @return if none, returns null
     * @throws PersistenceException
     */
    @Deprecated
    public CodestationBuildLife restoreMForCodestationBuildLifeProperty(String name, String value) 
    throws PersistenceException {
        // Kept only as a pass-through to restoreForCodestationBuildLifeProperty, with the same
        // arguments and result.
        return restoreForCodestationBuildLifeProperty(name, value);
    }
    
    /**
     * Restores a CodestationBuildLife, if it exists, given the name and value of a CodestationBuildLifeProperty.
     * 
     * @param name
     * @param value
     * @return the matching CodestationBuildLife
     * @throws PersistenceException
     */
    public CodestationBuildLife restoreForCodestationBuildLifeProperty(String name, String value) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        CodestationBuildLife result = null;
        
        GenericDelegate delegate = new GenericDelegate(
                CodestationBuildLife.class, 
                "restoreForCodestationBuildLifeProperty",
                new Class[] {String.class, String.class}, 
                name, value);
        result = (CodestationBuildLife) scope.executeDelegate(delegate);
        
        return result;
    }
    
    /** 
     * 
     * @param buildLife
     * @return null if none.
     * @throws PersistenceException
     */
    public CodestationBuildLife restorePreviousBuildLifeForProject(CodestationBuildLife buildLife) 
    throws PersistenceException {
        CodestationBuildLife previous = null;
        
        // Asks for one build life before this one; a null or empty result gives null.
        CodestationBuildLife[] buildLives = restorePreviousBuildLivesForProject(buildLife, 1);
        
        if (buildLives != null && buildLives.length > 0) {
            previous = buildLives[0];
        }
        
        return previous;
    }
    
    /** 
     * restore amount buildlife previous to buildLife.
     * 
     * @param buildLife
     * @param amount
     * @return array of CodestationBuildLife
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restorePreviousBuildLivesForProject(
            CodestationBuildLife buildLife, int amount) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                CodestationBuildLife.class, 
                "restorePreviousBuildLivesForProject", //$NON-NLS-1$ 
                new Class[] {CodestationBuildLife.class, Integer.class}, 
                buildLife, Integer.valueOf(amount));
        
        return 
            (CodestationBuildLife[]) scope.executeDelegate(delegate);
    }
    
    /** 
     * This is a reverse lookup for previous buildlife
     * 
     * @param buildLife
     * @return next buildlife
     * @throws PersistenceException
     */
    public CodestationBuildLife restoreNextBuildLifeForProject(CodestationBuildLife buildLife) 
    throws PersistenceException {
        CodestationBuildLife next = null;
        
        // Same single-result pattern as restorePreviousBuildLifeForProject, using the next-lookup
        // query instead.
        CodestationBuildLife[] buildLives = restoreNextBuildLivesForProject(buildLife, 1);
        
        if (buildLives != null && buildLives.length > 0) {
            next = buildLives[0];
        }
        
        return next;
    }
    
    /** 
     * 
     * @see restorePreviousBuildLivesForProject
     */
    public CodestationBuildLife[] restoreNextBuildLivesForProject(
            CodestationBuildLife buildLife, int amount) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                CodestationBuildLife.class, 
                "restoreNextBuildLivesForProject", //$NON-NLS-1$ 
                new Class[] {CodestationBuildLife.class, Integer.class}, 
                buildLife, Integer.valueOf(amount));
        
        return 
            (CodestationBuildLife[]) scope.executeDelegate(delegate);
    }
    
    /** 
     * Restores a lazy-loaded array of status.
     * 
     * @param buildLife
     * @return converted array of status from all the queried objects
     */
    public CodestationBuildLifeStatus[] lazyRestoreStatusArrayForBuildLife(
            CodestationBuildLife buildLife) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        CodestationBuildLifeStatus[] result = new CodestationBuildLifeStatus[0];
        
        // A build life that is still new has no stored statuses, so the empty array made above is
        // returned and no query runs.
        if (!buildLife.isNew()) {
            // Unlike the other lookups, this one uses the non-persistent delegate and identifies
            // the build life by a handle rather than by the object itself.
            GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                    CodestationBuildLife.class, 
                    "restoreStatusArrayForBuildLife", //$NON-NLS-1$ 
                    new Class[] {Handle.class}, 
                    new Handle(buildLife));
            result = 
                (CodestationBuildLifeStatus[]) scope.executeDelegate(delegate);
        }
        
        return result;
    }
}
