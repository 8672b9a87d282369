/*
 * Describes a call to Trigger.restoreAllForWorkflow with one workflow Handle, in the same shape as
 * the project variant: target class, method name, one Handle parameter type and the matching
 * argument. TriggerFactory.restoreAllForWorkflow builds an equivalent call through
 * GenericDelegate, with the same class, method name and parameter type.
 */
package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.Delegate;

public class RestoreAllForWorkflowDelegate extends Delegate {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 170397782005475846L;
    
    /**
     * The workflow.
     */
    private Handle handle = null;
    
    /**
     * Constructor
     */
    public RestoreAllForWorkflowDelegate(Workflow workflow) {
        handle = new Handle(workflow);
    }
    
    /**
     * Constructor
     */
    public RestoreAllForWorkflowDelegate(Handle handle) {
        this.handle = handle;
    }
    
    /**
     * Returns the handle given at construction; in this class that handle refers to a workflow.
     */
    public Handle getProjectHandle() {
        return handle;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        return Trigger.class;
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        return "restoreAllForWorkflow";
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        return new Class[] {Handle.class};
    }
    
    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return new Object[] {handle};
    }
}
