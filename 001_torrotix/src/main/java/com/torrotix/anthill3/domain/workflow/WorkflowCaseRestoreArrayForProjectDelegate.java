/*
 * Describes one call to WorkflowCase.restoreAllForProject with a project handle and primitive
 * start and count. WorkflowCaseFactory builds it and runs it through the unit of work for paged
 * case lookups.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

public class WorkflowCaseRestoreArrayForProjectDelegate extends Delegate {
    
    private static final long serialVersionUID = 1L;

    /*
     * Instance Data
     */
    private Handle handle = null;
    private int start = 0;
    private int count = 0;

    public WorkflowCaseRestoreArrayForProjectDelegate(Handle projectHandle, int start, int count) {
        this.handle = projectHandle;
        this.start = start;
        this.count = count;
    }

    /**
     * Returns the handle that was passed to the constructor as projectHandle.
     */
    public Handle getBuildLifeHandle() {
        return handle;
    }
    
    public Class getTargetClass() {
        return WorkflowCase.class;
    }

    public String getMethodName() {
        return "restoreAllForProject";
    }

    /**
     * The parameter types are int.class, while getArguments boxes start and count into Integer
     * objects. The two lists line up by position.
     */
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class, int.class, int.class };
    }

    public Object[] getArguments() {
        return new Object[] { handle, start, count };
    }
}
