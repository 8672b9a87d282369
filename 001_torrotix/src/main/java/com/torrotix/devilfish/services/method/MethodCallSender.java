package com.torrotix.devilfish.services.method;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;

/**
 * Sends a MethodCall to where it is to be run and gives back its result.
 */
public interface MethodCallSender {

    MethodCallResult executeMethodCall(MethodCall methodCall)
    throws IOException, InternalServiceException, ClassNotFoundException;
}
