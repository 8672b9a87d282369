/*
 * Loads request plans through the current UnitOfWork, either by id, all at once, or for one
 * workflow. getInstance returns a single instance that is created eagerly.
 */
package com.torrotix.anthill3.domain.requestplan;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class RequestPlanFactory extends Factory {
    
    /** The factory singleton */
    private static RequestPlanFactory requestPlanFactory = new RequestPlanFactory();
    
    /**
     * @return The factory singleton
     */
    public static RequestPlanFactory getInstance() {
        return requestPlanFactory;
    }
    
    public RequestPlan restore(Long requestPlanId) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(RequestPlan.class, requestPlanId);
    }
    
    public RequestPlan[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The unit of work returns a Persistent[], and copying it into a RequestPlan[] gives a
        // typed result. Unlike restoreAllForWorkflow, the order is left as it was returned.
        Persistent[] temp = scope.restoreAll(RequestPlan.class);

        RequestPlan[] result = new RequestPlan[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }
    
    /**
     * Restores the request plans for the given workflow, sorted by name.
     */
    public RequestPlan[] restoreAllForWorkflow(Workflow workflow) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The delegate names a method restoreAllForWorkflow that takes one Long and is called with
        // the workflow's id, so the workflow must not be null.
        GenericDelegate delegate = new GenericDelegate(RequestPlan.class, "restoreAllForWorkflow",
                new Class[] {Long.class}, workflow.getId());
        RequestPlan[] result = (RequestPlan[])uow.executeDelegate(delegate);
        // The array is sorted in place by name before it is returned.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
}
