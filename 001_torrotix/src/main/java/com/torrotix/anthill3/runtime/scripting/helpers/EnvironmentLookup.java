package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

/**
 * Looks up the current environment from the current LookupContext,
 * WorkflowCase, or BuildRequest (whichever is available, in that order).
 */
public final class EnvironmentLookup {
    
    /**
     * finds the best Environment to jive with the current Context
     * @return the Environment, or null if none found
     */
    public static ServerGroup getCurrent() {
        // Precedence is the lookup context, then the current workflow case, then the current build
        // request. The first non-null server group wins, and a source that yields null falls
        // through to the next.
        ServerGroup result = null;
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getEnvironment();
        }
        if (result == null) {
            WorkflowCase workflow = WorkflowLookup.getCurrentCase();
            if (workflow != null) {
                result = workflow.getServerGroup();
            }
        }
        if (result == null) {
            BuildRequest request = BuildRequestLookup.getCurrent();
            if (request != null) {
                result = request.getServerGroup();
            }
        }
        return result;
    }
    
    /**
     * disabled constructor
     */
    private EnvironmentLookup() {
        super();
    }
}
