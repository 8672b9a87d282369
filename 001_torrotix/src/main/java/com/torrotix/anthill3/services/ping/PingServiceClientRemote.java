/*
 * Sends a ping as a remote method call instead of pinging the endpoint directly. ping builds a
 * no-argument "ping" MethodCall whose target selector holds this client's endpoint. It executes
 * the call through the AnthillClient and replays the returned result. Any failure on the way is
 * rethrown wrapped in AnthillRuntimeException.
 */
package com.torrotix.anthill3.services.ping;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;
import com.torrotix.devilfish.services.ping.PingServiceClient;

import java.io.IOException;

/**
 * A ping service client that will run the pings from the server. 
 */
class PingServiceClientRemote extends PingServiceClient {
    
    /**
     * Handed to each target selector, so the remote side builds its ping client for this same
     * endpoint.
     */
    private final ServiceEndpoint endpoint;
    
    /** The parent anthill client. */
    private final AnthillClient client;
    
    /**
     * Constructor.
     * @param client the anthill client
     * @param endpoint the endpoint
     */
    PingServiceClientRemote(AnthillClient client, ServiceEndpoint endpoint) {
        // Both arguments are checked here, so a missing client or endpoint fails at construction
        // and not at the first ping.
        if (client == null) {
            throw new NullPointerException("client");
        }

        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        
        this.client = client;
        this.endpoint = endpoint;
    }
    
    /**
     * @see PingServiceClient#ping()
     */
    @Override
    public void ping() 
    throws IOException, InternalServiceException { 
        
        // Empty type and argument arrays match a ping method that takes no parameters.
        Class<?>[] types = new Class[0];
        Object[] args = new Object[0];
        
        // A new selector is built for each call; its getTargetObject creates the object the "ping"
        // method is invoked on.
        TargetObjectSelector tos = 
            new PingServiceClientTargetObjectSelector(endpoint);
        
        MethodCall methodCall = new MethodCall("ping", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = client.executeMethodCall(methodCall);
            // Any Throwable from executing or replaying the call, checked exceptions included, is
            // wrapped in AnthillRuntimeException. So the declared IOException and
            // InternalServiceException never leave this method body directly.
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
