package com.torrotix.anthill3.main.server.network.jms;

/**
 * This interface is used to manage the ActiveMQ broker.
 * 
 */
public interface BrokerInterface {

    /**
     * Callers can check getType().isRestartable() before offering restart.
     */
    BrokerType getType();

    void start() throws Exception;
    
    void stop() throws Exception;
    
    void restart() throws Exception;
}
