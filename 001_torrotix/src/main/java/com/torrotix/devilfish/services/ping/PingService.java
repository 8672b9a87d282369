package com.torrotix.devilfish.services.ping;

import com.torrotix.devilfish.server.Service;

/**
 * Answers pings, telling a caller that this process is up and reachable.
 */
public class PingService implements Service {

    public static final String SERVICE_NAME = "PingService";

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public void ping() {
        // reaching here is the answer
    }
}
