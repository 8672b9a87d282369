package com.torrotix.devilfish.services.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;

/**
 * Endpoint of a process reached through the JMS broker; its endpoint id names its queues.
 */
public class JmsServiceEndpoint extends ServiceEndpoint {

    private static final long serialVersionUID = 1L;

    public JmsServiceEndpoint(String endpointId) {
        super(endpointId);
    }
}
