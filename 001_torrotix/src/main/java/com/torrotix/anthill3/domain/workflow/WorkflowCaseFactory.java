/*
 * Loads WorkflowCase objects through the UnitOfWork returned by UnitOfWork.getCurrent(), behind
 * one shared factory instance. Each method first gets that unit of work. It then restores by class
 * and id, or builds a delegate that names a WorkflowCase query method with its parameter types and
 * arguments, executes it, and casts the result to a case or an array of cases. Overloads that take
 * a domain object wrap it in a Handle and forward to the Handle overload. The two paged queries
 * use their own delegate classes instead of GenericDelegate.
 */
package com.torrotix.anthill3.domain.workflow;

import com.google.inject.Inject;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class WorkflowCaseFactory extends Factory {
    
    /**
     * The single shared instance that getInstance returns; because the constructor is protected,
     * other code can get a new one only through a subclass.
     */
    @Inject
    private static WorkflowCaseFactory instance = new WorkflowCaseFactory();
    
    public static WorkflowCaseFactory getInstance() {
        return instance;
    }
    
protected WorkflowCaseFactory() {
}
    
public WorkflowCase restore(Long id) throws PersistenceException {
            
    UnitOfWork scope = UnitOfWork.getCurrent();
    // Looks up one case directly by class and id, without building a delegate.
    WorkflowCase result = scope.restore(WorkflowCase.class, id);
    
    return result;
}

public WorkflowCase[] restoreAll() throws PersistenceException {
            
    UnitOfWork scope = UnitOfWork.getCurrent();
    
    WorkflowCase[] result = null;
    // The unit of work returns a Persistent[]. Each element is cast into a new WorkflowCase[] of
    // the same length, so an empty result gives an empty array, and any element that is not a
    // WorkflowCase throws ClassCastException. Cases keep the order the unit of work returns;
    // nothing is sorted.
    Persistent[] temp = scope.restoreAll(WorkflowCase.class);
    WorkflowCase workflowCase = null;
    
    result = new WorkflowCase[temp.length];
    for (int i = 0; i < temp.length; i++) {
        workflowCase = (WorkflowCase)temp[i];
        result[i] = workflowCase;
    }
    
    return result;
}



public WorkflowCase[] restoreAllForProject(Project project) throws PersistenceException {
    UnitOfWork scope = UnitOfWork.getCurrent();
    
    WorkflowCase[] result = null;
    
    // A start of 0 and a count of Integer.MAX_VALUE make the paged
    // WorkflowCase.restoreAllForProject query ask for every case of the project. The Class array
    // must list the types in the same order as the arguments that follow it.
    GenericDelegate delegate = 
        new GenericDelegate(
            WorkflowCase.class, 
            "restoreAllForProject", 
            new Class[] {Handle.class, int.class, int.class}, 
            Handle.valueOf(project),
            Integer.valueOf(0),
            Integer.valueOf(Integer.MAX_VALUE));
        
    result = (WorkflowCase[])scope.executeDelegate(delegate);
        
    return result;   
}


public WorkflowCase[] restoreAllForWorkflow(Workflow workflow) throws PersistenceException {
    UnitOfWork scope = UnitOfWork.getCurrent();
    
    WorkflowCase[] result = null;
    
    // Uses the same start 0 and count Integer.MAX_VALUE pattern as restoreAllForProject, keyed by
    // the workflow's handle.
    GenericDelegate delegate = 
        new GenericDelegate(
            WorkflowCase.class, 
            "restoreAllForWorkflow", 
            new Class[] {Handle.class, int.class, int.class}, 
            Handle.valueOf(workflow),
            Integer.valueOf(0),
            Integer.valueOf(Integer.MAX_VALUE));
        
    result = (WorkflowCase[])scope.executeDelegate(delegate);
        
    return result;   
}

public WorkflowCase[] restoreAllForStatus(WorkflowStatusEnum theStatus) throws PersistenceException {
    
    UnitOfWork scope = UnitOfWork.getCurrent();
    
    WorkflowCase[] result = null;
    
    // Only the status name string is sent to the query, so theStatus must not be null, or getName
    // throws NullPointerException before any query runs.
    GenericDelegate delegate = 
        new GenericDelegate(
            WorkflowCase.class, 
            "restoreAllForStatus", 
            new Class[] {String.class}, 
            theStatus.getName());
        
    result = (WorkflowCase[])scope.executeDelegate(delegate);
        
    return result;
}

public WorkflowCase restoreOriginatingForBuildLife(BuildLife buildLife)
throws PersistenceException {
// Wraps the build life in a new Handle and forwards to the Handle overload.
return restoreOriginatingForBuildLife(new Handle(buildLife));

}

public WorkflowCase restoreOriginatingForBuildLife(Handle buildLife)
throws PersistenceException {

UnitOfWork scope = UnitOfWork.getCurrent();

WorkflowCase result = null;

GenericDelegate delegate = 
    new GenericDelegate(
        WorkflowCase.class, 
        "restoreOriginatingForBuildLife", 
        new Class[] {Handle.class}, 
        buildLife);

result = (WorkflowCase) scope.executeDelegate(delegate);

return result;
}

public WorkflowCase[] restoreArrayForBuildLife(BuildLife buildLife)
        throws PersistenceException {
    // Null start and count are passed on unchanged. The delegate declares Integer parameters,
    // which lets these nulls reach the target method.
    return restoreArrayForBuildLife(new Handle(buildLife), null, null);
}

public WorkflowCase[] restoreArrayForBuildLife(
        BuildLife buildLife, Integer start, Integer count)
        throws PersistenceException {
    return restoreArrayForBuildLife(new Handle(buildLife), start, count);
}

public WorkflowCase[] restoreArrayForBuildLife(
        Handle handle, Integer start, Integer count)
        throws PersistenceException {

    UnitOfWork scope = UnitOfWork.getCurrent();
    
    WorkflowCase[] result = null;
    
    // The dedicated delegate names WorkflowCase.restoreAllForBuildLife with (Handle, Integer,
    // Integer) and carries these three values.
    WorkflowCaseRestoreArrayForBuildLifeDelegate delegate =
        new WorkflowCaseRestoreArrayForBuildLifeDelegate(handle, start, count);

    result = (WorkflowCase[]) scope.executeDelegate(delegate);

    return result;
}

/**
 * @param start the first index to return (inclusive) >= 0
 * @param count the number to return 
 * @param project the project that all Cases must belong to 
 * @return Up to count WorkflowCase objects. It could be less if there
 *  are not count number remaining in the case table.
 * @throws PersistenceException if a persistence problem happens
 */
public WorkflowCase[] restoreArrayForProject(Project project, int start, int count) throws PersistenceException {
    return this.restoreArrayForProject(new Handle(project), start, count);
}

/**
 * @param start the first index to return (inclusive) >= 0
 * @param count the number to return 
 * @param handle the project that all Cases must belong to 
 * @return Up to count WorkflowCase objects. It could be less if there
 *  are not count number remaining in the case table.
 * @throws PersistenceException if a persistence problem happens
 */
public WorkflowCase[] restoreArrayForProject(Handle handle, int start, int count) throws PersistenceException {
    
    UnitOfWork scope = UnitOfWork.getCurrent();
    
    WorkflowCase[] result = null;
    
    // Unlike restoreAllForProject, the caller's start and count are forwarded here, so only that
    // slice of the project's cases comes back.
    WorkflowCaseRestoreArrayForProjectDelegate delegate =
        new WorkflowCaseRestoreArrayForProjectDelegate(handle, start, count);
    
    result = (WorkflowCase[])scope.executeDelegate(delegate);
    
    return result;
}

/**
 * RequestHandle is unique to WorkflowCase, so the only possible result is 0 or 1
 * WorkflowCase.
 */
public WorkflowCase restoreForBuildRequest(BuildRequest request)
        throws PersistenceException {
    return restoreForBuildRequest(new Handle(request));
}

public WorkflowCase restoreForBuildRequest(Handle requestHandle)
        throws PersistenceException {
    UnitOfWork scope = UnitOfWork.getCurrent();

    GenericDelegate delegate = 
        new GenericDelegate(
            WorkflowCase.class, 
            "restoreForBuildRequest", 
            new Class[] {Handle.class}, 
            requestHandle);
    
    // The delegate result is cast to a single case rather than an array.
    WorkflowCase result = (WorkflowCase)scope.executeDelegate(delegate);
    
    return result;
}
}
