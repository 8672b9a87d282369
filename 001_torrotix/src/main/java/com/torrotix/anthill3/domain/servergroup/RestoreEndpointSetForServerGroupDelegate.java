/*
 * Describes a call to a server group's restoreServerGroupEndpointSet method, with the group's
 * Handle as its only argument. The Delegate methods supply the target class, method name,
 * parameter types and arguments, and handleResult returns the call's result unchanged. The handle,
 * fixed by either constructor, is the only state held.
 */
package com.torrotix.anthill3.domain.servergroup;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class RestoreEndpointSetForServerGroupDelegate 
        extends Delegate {
    
    private static final long serialVersionUID = 5290898985354720287L;

    // Persistent members //////////////////////////////////////////////////////
    private Handle handle = null;

    
    // Constructors ////////////////////////////////////////////////////////////
    /**
     *  Creates a delegate for the given server group.
     *  @param serverGroup
     */
    public RestoreEndpointSetForServerGroupDelegate(ServerGroup serverGroup) {
        // Wraps the group in a new Handle, so the delegate keeps only the handle and not the group
        // itself.
        handle = new Handle(serverGroup);
    }
    
    public RestoreEndpointSetForServerGroupDelegate(Handle handle) {
        this.handle = handle;
    }

    
    // Accessors ///////////////////////////////////////////////////////////////
    /**
     *  @return Returns the server group handle.
     */
    public Handle getServerGroupHandle() {
        return handle;
    }
    
    
    // Abstract Method Implementations /////////////////////////////////////////
    @Override
    public Class getTargetClass() {
        return ServerGroup.class;
    }
    
    
    @Override
    public String getMethodName() {
        return "restoreServerGroupEndpointSet";
    }
    
    
    @Override
    public Class[] getParameterTypes() {
        // Must match getArguments in length and order: one Handle.
        return new Class[] {Handle.class};
    }
    
    
    @Override
    public Object[] getArguments() {
        return new Object[] {handle};
    }
    
    
    @Override
    public Object handleResult(
    Object result,
    UnitOfWork uow) {
        return result;
    }
}
