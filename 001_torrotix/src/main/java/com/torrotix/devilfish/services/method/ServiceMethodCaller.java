package com.torrotix.devilfish.services.method;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;

/**
 * Calls methods of a service, selected by name, over a MethodCallSender. What the remote method
 * threw is thrown again here: IOException, InternalServiceException and unchecked exceptions as
 * they are, other checked exceptions wrapped in an InternalServiceException.
 */
public class ServiceMethodCaller {

    private final MethodCallSender sender;

    private final String serviceName;

    public ServiceMethodCaller(MethodCallSender sender, String serviceName) {
        if (sender == null) {
            throw new NullPointerException("sender");
        }
        this.sender = sender;
        this.serviceName = serviceName;
    }

    public Object call(String methodName, Class[] types, Object[] args)
    throws IOException, InternalServiceException {
        MethodCall methodCall = new MethodCall(methodName, types, args,
            new ServiceTargetObjectSelector(serviceName));
        MethodCallResult result;
        try {
            result = sender.executeMethodCall(methodCall);
        }
        catch (ClassNotFoundException e) {
            throw new InternalServiceException(e);
        }

        try {
            return result.replay();
        }
        catch (IOException e) {
            throw e;
        }
        catch (InternalServiceException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Error e) {
            throw e;
        }
        catch (Throwable t) {
            throw new InternalServiceException(t);
        }
    }
}
