/*
 * Describes one call to WorkflowCase.restoreAllForBuildLife, so a unit of work can execute it. The
 * call takes a build life handle and optional Integer start and count values, all fixed at
 * construction.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

public class WorkflowCaseRestoreArrayForBuildLifeDelegate extends Delegate {

    private static final long serialVersionUID = -3873458845434826317L;

    private final Handle handle;

    /**
     * These are boxed Integer values, so either one may be null, which is what WorkflowCaseFactory
     * passes when the caller gives no paging.
     */
    private final Integer start;

    private final Integer count;

    public WorkflowCaseRestoreArrayForBuildLifeDelegate(
            Handle handle, Integer start, Integer count) {

        this.handle = handle;
        this.start = start;
        this.count = count;
    }

    public Handle getBuildLifeHandle() {
        return handle;
    }

    @Override
    public Class getTargetClass() {
        return WorkflowCase.class;
    }

    @Override
    public String getMethodName() {
        return "restoreAllForBuildLife";
    }

    @Override
    public Class[] getParameterTypes() {
        // The types are listed in the same order in which getArguments returns the values.
        return new Class[] { Handle.class, Integer.class, Integer.class };
    }

    @Override
    public Object[] getArguments() {
        return new Object[] { handle, start, count };
    }
}
