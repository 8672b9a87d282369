/*
 * Supplies the object a MethodCall targets by calling LicenseService.getInstance() each time
 * getTargetObject runs, never caching it.
 */
package com.torrotix.anthill3.services.license;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

class LicenseServiceTargetObjectSelector
implements TargetObjectSelector {
    private static final long serialVersionUID = 1911270448746590326L;
    
    public Object getTargetObject() {
        Object result = LicenseService.getInstance();
        return result;
    }
}
