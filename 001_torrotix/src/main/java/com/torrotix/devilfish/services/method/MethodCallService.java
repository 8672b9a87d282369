package com.torrotix.devilfish.services.method;

import com.torrotix.devilfish.server.Service;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * Runs MethodCalls sent by MethodCallServiceClient (see dvlf.MethodCallServiceHandler).
 */
public class MethodCallService implements Service {

    private static final Logger log = Logger.getLogger(MethodCallService.class);

    public static final String SERVICE_NAME = "MethodCallService";

    /** The service method that runs one MethodCall. */
    public static final String EXECUTE = "EXECUTE";

    public MethodCallService() {
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Makes the call. What the method threw becomes the exception of the result; a failure to
     * make the call becomes a RemoteException in the result.
     *
     * @throws NoSuchMethodException when there is no target object or no such method on it
     */
    public MethodCallResult execute(MethodCall methodCall)
    throws NoSuchMethodException {
        try {
            return MethodCallResult.forValue(methodCall.invoke());
        }
        catch (InvocationTargetException e) {
            return MethodCallResult.forException(e.getTargetException());
        }
        catch (IllegalAccessException e) {
            return MethodCallResult.forException(
                new RemoteException("Unable to call " + methodCall + ": " + e.getMessage(), e));
        }
        catch (RuntimeException e) {
            log.error("Error calling " + methodCall, e);
            return MethodCallResult.forException(
                new RemoteException("Unable to call " + methodCall + ": " + e, e));
        }
    }
}
