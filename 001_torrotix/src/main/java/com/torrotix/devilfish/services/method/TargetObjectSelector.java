package com.torrotix.devilfish.services.method;

import java.io.Serializable;

/**
 * Picks, on the side that runs a MethodCall, the object the call is made on.
 */
public interface TargetObjectSelector extends Serializable {

    /**
     * Returned by getTargetObject when the call is to be skipped; the call then gives
     * MethodCallResult.SingletonResult.CALL_IGNORED as its value.
     */
    Object IGNORE_CALL = new Object();

    Object getTargetObject();
}
