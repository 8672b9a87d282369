/*
 * Asks the persistence layer to run BuildProfile.restoreForWorkflow for one workflow. The workflow
 * is carried only as a Handle, which is either built from the Workflow or passed in.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.Delegate;

public class RestoreForWorkflowDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;

    private Handle workflowHandle = null;
    
    /**
     * Wraps the given workflow in a new Handle.
     */
    public RestoreForWorkflowDelegate(Workflow workflow) {
        workflowHandle = new Handle(workflow);
    }
    
    public RestoreForWorkflowDelegate(Handle workflowHandle) {
        this.workflowHandle = workflowHandle;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        return BuildProfile.class;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "restoreForWorkflow";
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // One Handle parameter, matching the workflowHandle that getArguments returns.
        return new Class[] {
            Handle.class,
        };
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] {
            workflowHandle,
        };
    }
}
