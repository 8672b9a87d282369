/*
 * Returns the current environment from EnvironmentLookup, typed as a ServerGroup, with no other
 * logic.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.servergroup.ServerGroup;

public final class ServerGroupLookup {
    public static ServerGroup getCurrent() {
        return EnvironmentLookup.getCurrent();
    }
    
    private ServerGroupLookup() {
    }
}
