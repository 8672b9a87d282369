/*
 * Names the receiver of remote Yahoo IM method calls by returning the YahooImService singleton
 * when asked.
 */
package com.torrotix.anthill3.services.im.yahoo;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

/**
 * Selects the YahooImService as the object to
 * receive method calls.
 * 
 */
class YahooImServiceTargetObjectSelector
implements TargetObjectSelector {
    //**************************************************************************
    // Constants
    //**************************************************************************
    
    private static final long serialVersionUID = 1L;
    

    //**************************************************************************
    // Interface
    //**************************************************************************
    
	
    /**
     * @see com.torrotix.devilfish.services.method.TargetObjectSelector#getTargetObject()
     */
    public Object getTargetObject() {
        // Resolved at call time through getInstance(), so the first call in a JVM looks up the
        // Spring bean 'yahoo-im-service' and later calls reuse it.
        return YahooImService.getInstance();
    }
}
