/*
 * Describes a deferred call for the persistence layer. The target class, method name and parameter
 * types are fixed answers, and the argument values are the two fields set in the constructor. The
 * result of the call is passed back unchanged.
 */
package com.torrotix.anthill3.domain.pickle;

import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.HashMap;

public class PessimisticPropertyUpdateDelegate extends Delegate {
	private static final long serialVersionUID = 170397782005475846L;
	private HashMap updateparams = null;
    private WorkflowCase wcase = null;
    
    /**
     * Constructor.
     * 
     * @param wcase
     *            the workflow case passed to the update
     * @param property2IncrementBy
     *            the update parameters passed to the update
     */
    public PessimisticPropertyUpdateDelegate(WorkflowCase wcase, HashMap property2IncrementBy) {
        // Both arguments are stored as given, with no null check, and are handed out later by
        // getArguments.
        this.wcase = wcase;
        this.updateparams = property2IncrementBy;
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        return Pickle.class;
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "doPessimisticUpdate";
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // Order matters here: position 0 is the workflow case and position 1 is the map, matching
        // the argument order in getArguments.
        return new Class[] 
        {WorkflowCase.class, HashMap.class};
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] 
        {wcase, updateparams};
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#handleResult(java.lang.Object,
     *      com.torrotix.anthill3.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // The result is returned as is; the unit of work is not used.
        return result;
    }
}
