/*
 * Holds one process-wide BrokerInterface in a static field; the getter returns null until
 * setBrokerInterface runs.
 */
package com.torrotix.anthill3.main.server.network.jms;

public class BrokerInterfaceFactory {
    private static BrokerInterface singleton;
    
    
    public static BrokerInterface getBrokerInterface() {
        return singleton;
    }

    
    public static void setBrokerInterface(BrokerInterface instance) {
        singleton = instance;
    }    
}
