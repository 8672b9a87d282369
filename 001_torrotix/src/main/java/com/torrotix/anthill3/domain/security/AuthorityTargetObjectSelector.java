/*
 * Supplies the Authority bound to the current thread, or a new unbound one, as the target object
 * for method calls.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

public class AuthorityTargetObjectSelector implements TargetObjectSelector {
    
    private static final long serialVersionUID = 1L;

    /**
     * @see com.torrotix.devilfish.services.method.TargetObjectSelector#getTargetObject()
     */
    public Object getTargetObject() {
        return Authority.getInstance();
    }
}
