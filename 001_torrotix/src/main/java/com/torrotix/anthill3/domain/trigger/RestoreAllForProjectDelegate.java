/*
 * Describes a call to Trigger.restoreAllForProject that takes one project Handle. TriggerFactory
 * passes it to UnitOfWork.executeDelegate and casts the result to Trigger[]. The four overrides
 * give the target class, the method name, the parameter types and the arguments, and they must
 * stay in step: the single Handle type in getParameterTypes pairs with the single handle in
 * getArguments.
 */
package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.Delegate;

public class RestoreAllForProjectDelegate extends Delegate {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 170397782005475846L;
    
    /**
     * The project.
     */
    private Handle handle = null;
    
    /**
     * Constructor
     */
    public RestoreAllForProjectDelegate(Project project) {
        // Wraps the project in a Handle, the form that getArguments passes on.
        handle = new Handle(project);
    }
    
    /**
     * Constructor
     */
    public RestoreAllForProjectDelegate(Handle handle) {
        this.handle = handle;
    }
    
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
        return "restoreAllForProject";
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
