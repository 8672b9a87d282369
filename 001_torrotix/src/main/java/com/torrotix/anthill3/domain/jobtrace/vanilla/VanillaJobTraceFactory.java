/*
 * Loads VanillaJobTrace objects through the unit of work that is current for the caller. Each
 * method gets UnitOfWork.getCurrent(). It then either restores directly by class, or wraps a named
 * query in a delegate that the unit of work runs, and casts the result to the expected type.
 * Overloads that take a domain object wrap it in a new Handle and forward to the Handle form.
 * Queries that return ids or counts use GenericNonPersistentDelegate instead of GenericDelegate.
 */
package com.torrotix.anthill3.domain.jobtrace.vanilla;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.RestoreArrayForProjectDelegate;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;

import java.util.Date;

public class VanillaJobTraceFactory extends JobTraceFactory {

    /**
     * Created eagerly during class initialization, so getInstance never returns null and needs no
     * locking.
     */
    private static VanillaJobTraceFactory instance = new VanillaJobTraceFactory();

    public static VanillaJobTraceFactory getInstance() {
        return instance;
    }

    /**
     * Private constructor to enforce singleton
     */
    private VanillaJobTraceFactory() { }

    public JobTrace restore(Long id) throws PersistenceException {
        // The factory holds no scope of its own. A unit of work must already be current when any
        // method here is called.
        UnitOfWork scope = UnitOfWork.getCurrent();

        VanillaJobTrace result = scope.restore(VanillaJobTrace.class, id);

        return result;
    }

    public VanillaJobTrace[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        VanillaJobTrace[] result = null;

        // The untyped result is copied element by element into a typed array of the same length
        // and order. For example, three stored traces produce an array of three, and an empty
        // result produces an empty array.
        Persistent[] temp = scope.restoreAll(VanillaJobTrace.class);
        VanillaJobTrace trace = null;

        result = new VanillaJobTrace[temp.length];
        for (int i = 0; i < temp.length; i++) {
            trace = (VanillaJobTrace) temp[i];
            result[i] = trace;
        }
        return result;
    }
    
    public VanillaJobTrace[] restoreArrayForProject(Project project, int start, int count) throws PersistenceException {
        return restoreArrayForProject(new Handle(project), start, count);
    }

    public VanillaJobTrace[] restoreArrayForProject(Handle handle, int start, int count) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        VanillaJobTrace[] result = null;

        // The shared paging delegate is given this class, so the page of start and count applies
        // to vanilla traces only.
        RestoreArrayForProjectDelegate delegate = new RestoreArrayForProjectDelegate(VanillaJobTrace.class, handle, start, count);

        // The delegate must return a VanillaJobTrace[]; any other array type fails this cast.
        result = (VanillaJobTrace[]) scope.executeDelegate(delegate);

        return result;
    }

    public VanillaJobTrace[] restoreAllForStatus(JobStatusEnum status) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The query is named by a string, and its parameter types are given as a Class array. That
        // array must match the arguments that follow in both count and order.
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllForStatus", 
                new Class[] { JobStatusEnum.class }, status);
        
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
    
    public VanillaJobTrace restoreForRequester(Persistent requester) throws PersistenceException {
        return restoreForRequester(new Handle(requester));
    }
    
    public VanillaJobTrace restoreForRequester(Handle handle) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreForRequester", 
                new Class[] { Handle.class }, handle);
        
        // Returns a single trace, unlike restoreAllForRequester, which returns every match for the
        // same handle.
        return (VanillaJobTrace) uow.executeDelegate(delegate);
    }
    
    public VanillaJobTrace[] restoreAllForRequester(Persistent requester) throws PersistenceException {
        return restoreAllForRequester(new Handle(requester));
    }
    
    public VanillaJobTrace[] restoreAllForRequester(Handle handle) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllForRequester", 
                new Class[] { Handle.class }, handle);
        
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
    
    public VanillaJobTrace[] restoreAllGlobalMiscOlderThan(Date date) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The query name here omits the All that appears in this method's name. The string must
        // match the name the delegate looks up, not the Java method.
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreGlobalMiscOlderThan", 
                new Class[] { Date.class }, date);
        
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
    
    public VanillaJobTrace[] restoreAllMiscForProject(Project project) throws PersistenceException {
        // A null project becomes a null handle rather than a NullPointerException. The start and
        // quantity values are passed on as null.
        return restoreAllMiscForProject(project == null ? null: new Handle(project), null, null);
    }
    
    public VanillaJobTrace[] restoreAllMiscForProject(Project project, Integer start, Integer quantity) throws PersistenceException {
        return restoreAllMiscForProject(project == null ? null: new Handle(project), start, quantity);
    }
    
    public VanillaJobTrace[] restoreAllMiscForProject(Handle projectHandle, Integer start, Integer quantity) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllMiscForProject", 
                new Class[] { Handle.class, Integer.class, Integer.class }, projectHandle, start, quantity);
        
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
    
    public long[] getIdsMiscForProject(Project project) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // A non-persistent delegate is used because the result is an array of long ids, not
        // persistent objects.
        GenericDelegate delegate = new GenericNonPersistentDelegate(VanillaJobTrace.class, "getIdsMiscForProject", 
                new Class[] { Handle.class }, new Handle(project));
        
        return (long[]) uow.executeDelegate(delegate);
    }
    
    public VanillaJobTrace[] restoreAllMisc(Integer start, Integer quantity) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllMisc", 
                new Class[] { Integer.class, Integer.class }, start, quantity);
        
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
        
    public Integer getAllMiscCount() throws PersistenceException {
        // The cast to Handle selects the Handle overload. A bare null would be ambiguous between
        // the Project and Handle versions and would not compile.
        return getAllMiscCountForProject((Handle) null);
    }
    
    public Integer getAllMiscCountForProject(Project project) throws PersistenceException {
        return getAllMiscCountForProject(project == null ? null: new Handle(project));
    }
    
    public Integer getAllMiscCountForProject(Handle projectHandle) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Returns a count rather than objects, so the non-persistent delegate is used, as for the
        // id query.
        GenericDelegate delegate = new GenericNonPersistentDelegate(VanillaJobTrace.class, "getAllMiscCountForProject", 
                new Class[] { Handle.class }, projectHandle);
        
        return (Integer) uow.executeDelegate(delegate);
    }
    
    public VanillaJobTrace[] restoreAllForProfile(BuildProfile profile) throws PersistenceException {
        // Wraps the profile in a handle and matches traces on that handle, not on the profile's
        // project.
        return restoreAllForProfile(new Handle(profile));
    }

    public VanillaJobTrace[] restoreAllForProfile(Handle profileHandle) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllForProfile", 
                new Class[] { Handle.class }, profileHandle);
        
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }

}
