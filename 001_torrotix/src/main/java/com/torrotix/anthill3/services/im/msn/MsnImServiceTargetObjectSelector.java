/*
 * Names the receiver for remote MSN method calls: always the service from
 * MsnImService.getInstance(), which is cached from the Spring bean "msn-im-service".
 */
package com.torrotix.anthill3.services.im.msn;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

class MsnImServiceTargetObjectSelector implements TargetObjectSelector {

    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor 
     */
    MsnImServiceTargetObjectSelector() {
        // empty
    }

    /*
     * @see com.torrotix.devilfish.services.method.TargetObjectSelector#getTargetObject()
     */
    public Object getTargetObject() {
        return MsnImService.getInstance();
    }
}
