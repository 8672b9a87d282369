/*
 * Implements BrokerInterface for the server. It picks the broker type once from JVM system
 * properties and, for the out-of-process type only, creates an ActiveMQBrokerProcessManager on
 * start. start, stop and restart are synchronized on this object, so they never overlap for one
 * instance.
 */
package com.torrotix.anthill3.main.server.network.jms;

import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.commons.util.ssl.SslSupport;

import java.io.File;

import org.apache.log4j.Logger;

public class ServerBrokerInterface implements BrokerInterface {
    private static final Logger log = Logger.getLogger(ServerBrokerInterface.class);
    
    private final SslSupport sslSupport;
    private final BrokerType brokerType;
    private ActiveMQBrokerProcessManager processMgr;
    
    
    public ServerBrokerInterface(SslSupport sslSupport) {
        super();
        
        this.sslSupport = sslSupport;
        
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // startBroker takes priority, so with both set the type is InProcess, and with neither it
        // is Unmanaged.
        boolean startBroker = 
            Boolean.getBoolean("install.server.startBroker");
        boolean launchBrokerProcess =
            Boolean.getBoolean("install.server.launchBrokerProcess");
        brokerType = startBroker ? BrokerType.InProcess 
                : (launchBrokerProcess ? BrokerType.OutOfProcess : BrokerType.Unmanaged);
    }

    
    public BrokerType getType() {
        return brokerType;
    }
    
    
    public synchronized void restart() throws Exception {
        
        if (processMgr != null) {
            log.info("Restarting ActiveMQ broker...");
            
            try {
                processMgr.restart();
                log.info("ActiveMQ broker restarted.");
            }
            catch (Exception e) {
                log.error("Error restarting ActiveMQ broker.", e);
                throw e;
            }
        }
        else {
            start();
        }
    }
    
    
    public synchronized void start() throws Exception {
        
        // For InProcess and Unmanaged, start does nothing.
        if (BrokerType.OutOfProcess.equals(getType())) {
            // For out of process broker, launch a java process using the ActiveMQ
            // installation found relative to the working directory.
            File activeMQDir = new File("../opt/apache-activemq");
            // Settings are restored on every start, so a changed bind IP or agent port reaches the
            // new broker URI.
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            processMgr = new ActiveMQBrokerProcessManager(activeMQDir, settings, sslSupport);
            processMgr.start();
        }
    }
    
    
    public synchronized void stop() throws Exception {
        
        // Before the first start, stop does nothing. Afterwards the manager is kept, so restart
        // calls its restart instead of start.
        if (processMgr != null) {
            processMgr.shutdown();
        }
    }
}
