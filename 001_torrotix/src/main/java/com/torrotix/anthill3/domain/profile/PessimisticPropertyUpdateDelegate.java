/*
 * Asks the persistence layer to run BuildProfile.doPessimisticUpdate for one workflow case,
 * passing a map from property name to the amount to increment it by. The layer finds the method
 * from getTargetClass, getMethodName and getParameterTypes, and calls it with getArguments.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.HashMap;

public class PessimisticPropertyUpdateDelegate extends Delegate {
    private static final long serialVersionUID = 170397782005475846L;
    private HashMap<String, Integer> updateparams = null;
    private WorkflowCase wcase = null;
    
    
    public PessimisticPropertyUpdateDelegate(WorkflowCase wcase, HashMap<String, Integer> property2IncrementBy) {
        this.wcase = wcase;
        this.updateparams = property2IncrementBy;
    }

    @Override
    public Class<? extends BuildProfile> getTargetClass() {
        return BuildProfile.class;
    }

    @Override
    public String getMethodName() {
        return "doPessimisticUpdate";
    }

    @Override
    public Class<?>[] getParameterTypes() {
        // The raw HashMap class must match the declared parameter type, and this order must match
        // the order in getArguments.
        return new Class[] {WorkflowCase.class, HashMap.class};
    }

    @Override
    public Object[] getArguments() {
        return new Object[] {wcase, updateparams};
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#isReadOnly()
     */
    @Override
    public boolean isReadOnly() {
        // False marks this call as one that writes data.
        return false;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.anthill3.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // Whatever the update method returns is passed back unchanged.
        return result;
    }
}
