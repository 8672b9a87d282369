/*
 * Describes one deferred call by naming its target class, method name, parameter types and
 * arguments: Workflow's restoreAllForProject, with the stored project handle as its only argument.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.Delegate;

public class WorkflowRestoreAllForProjectDelegate extends Delegate {

    private static final long serialVersionUID = 170397782005475846L;
    
    private Handle handle = null;

    /**
     * 
     * @param project
     */
    public WorkflowRestoreAllForProjectDelegate(Project project) {
        // Only a Handle to the project is kept, so both constructors end up in the same state.
        handle = new Handle(project);
    }


    /**
     * 
     * @param handle the project handle
     */
    public WorkflowRestoreAllForProjectDelegate(Handle handle) {
        this.handle = handle;
    }
    
    public Handle getProjectHandle() {
        return handle;
    }

    public Class getTargetClass() {
        return Workflow.class;
    }

    public String getMethodName() {
        return "restoreAllForProject";
    }

    /**
     * Must stay matched with getArguments: one Handle type here for the one handle value passed
     * there.
     */
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class };
    }

    public Object[] getArguments() {
        return new Object[] { handle };
    }

}
