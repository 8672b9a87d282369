/*
 * Names the receiver for remote XMPP method calls: always the service from
 * XmppImService.getInstance(), which is cached from the Spring bean "xmpp-im-service".
 */
package com.torrotix.anthill3.services.im.xmpp;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

class XmppImServiceTargetObjectSelector implements TargetObjectSelector {

    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor 
     */
    XmppImServiceTargetObjectSelector() {
        // empty
    }

    /*
     * @see com.torrotix.devilfish.services.method.TargetObjectSelector#getTargetObject()
     */
    public Object getTargetObject() {
        return XmppImService.getInstance();
    }
}
