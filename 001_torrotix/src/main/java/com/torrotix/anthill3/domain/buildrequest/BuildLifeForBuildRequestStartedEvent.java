/*
 * Event that carries a build request, stored as a Handle through Handle.valueOf rather than as the
 * object itself. getSource and getBuildRequest resolve that handle with dereference each time they
 * are called.
 */
package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.domain.persistent.Handle;

import java.util.EventObject;

public class BuildLifeForBuildRequestStartedEvent extends EventObject {
    
    private static final long serialVersionUID = 1L;
    
    public BuildLifeForBuildRequestStartedEvent(BuildRequest buildRequest) {
        super(Handle.valueOf(buildRequest));
    }
    
    @Override
    public Object getSource() {
        // The stored source is always the Handle passed to the constructor, so the cast holds.
        Handle handle = (Handle) super.getSource();
        return handle.dereference();
    }
    
    public BuildRequest getBuildRequest() {
        return (BuildRequest) getSource();
    }
}
