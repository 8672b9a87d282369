/*
 * Chooses the object that receives a remote MethodCall: each getTargetObject call returns whatever
 * CodestationRepositoryFileHelper.getInstance() gives at that moment, and the selector keeps no
 * other state.
 */
package com.torrotix.codestation2.server;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

public class CodestationRepositoryFileHelperTargetObjectSelector
        implements TargetObjectSelector {

    /** SVUID */
    private static final long serialVersionUID = 1L;

    public CodestationRepositoryFileHelperTargetObjectSelector() {
        super();
    }

    /**
     * @see com.torrotix.devilfish.services.method.TargetObjectSelector#getTargetObject()
     */
    public Object getTargetObject() {
        Object result = CodestationRepositoryFileHelper.getInstance();
        return result;
    }
}
