package com.torrotix.devilfish.services.method;

import com.torrotix.devilfish.client.ServiceEndpoint;

/**
 * Gives the sender that reaches the method call service at an endpoint.
 */
public interface MethodCallSenderFactory {

    MethodCallSender newMethodCallSender(ServiceEndpoint endpoint);
}
