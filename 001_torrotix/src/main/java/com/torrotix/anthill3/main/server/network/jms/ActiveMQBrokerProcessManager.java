package com.torrotix.anthill3.main.server.network.jms;

import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.SslSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class manages to ActiveMQ broker.  When running out of process, a background thread it
 * started to launch the ActiveMQ Java process and a worker socket connection is made to the
 * ActiveMQBrokerRunnable thread to monitor for shutdown of the server process.
 * 
 */
class ActiveMQBrokerProcessManager {
    static final Logger log = Logger.getLogger(ActiveMQBrokerProcessManager.class);
    
    static final String ACTIVE_MQ_JAVA_ARGS_FILE = "activemq_java.args";
    
    private final File activeMQDir;
    private final String brokerUri;
    private final boolean isSecure;
    private final boolean isMutualAuth;
    
    private final File keystoreFile;
    private final String keystorePwd;
    
    private Thread launcherThread;
    private Socket workerSocket;
    private volatile ServerSocket pendingServerSocket;
    
    
    ActiveMQBrokerProcessManager(File activeMQDir, ServerSettings settings, SslSupport sslSupport) 
            throws Exception {
        super();
        
        this.activeMQDir = activeMQDir;
        
        this.isSecure = settings.isSecure();
        // Mutual authentication is only reported as on when the connection is secure.
        this.isMutualAuth = isSecure && settings.isMutualAuth();

        keystoreFile = sslSupport.getKeyStoreFile();
        keystorePwd = sslSupport.getKeyStorePassword();
        
        StringBuilder brokerUriBuilder = new StringBuilder();
        brokerUriBuilder.append("ah3://");
        brokerUriBuilder.append(settings.getBindIP()).append(":").append(settings.getAgentPort());
        brokerUriBuilder.append("?soTimeout=60000");
        brokerUri = brokerUriBuilder.toString();
    }
    
    
    synchronized boolean isRunning() {
        return (workerSocket != null);
    }
    
    
    synchronized void start() throws Exception {
        // The guard is on the launcher thread. launcherThreadComplete clears it, so start can run
        // again after the broker exits on its own.
        if (launcherThread != null) {
            throw new Exception("Can not start the ActiveMQ broker while it is running.");
        }
        
        File confDir = new File(activeMQDir, "conf");
        confDir.mkdirs();
        
        File propsFile = new File(confDir, "installed.properties");

        Properties props = new Properties();
        // Other keys in an existing file are kept. Only the broker and keystore keys below are
        // overwritten on each start.
        if (propsFile.exists()) {
            try (FileInputStream propsIn = new FileInputStream(propsFile)) {
                props.load(propsIn);
            }
        }

        props.setProperty("broker.uri", brokerUri);
        
        props.setProperty("install.keystore", keystoreFile.getCanonicalPath());
        props.setProperty("install.keystore.password", CryptStringUtil.encrypt(keystorePwd));
        props.setProperty("install.server.jms.secure", String.valueOf(isSecure));
        props.setProperty("install.server.jms.mutualAuth", String.valueOf(isMutualAuth));
        
        try (FileOutputStream propsOut = new FileOutputStream(propsFile)) {
            props.store(propsOut, null);
        }

        // Create the local socket connection to allow the ActiveMQ broker thread to monitor
        // for shutdown. The ActiveMQ thread connects to this socket after it has been started,
        // any failure or shutdown of this server process will cause a read to the socket to fail,
        // the ActiveMQ broker will then be shutdown.  The ActiveMQ thread is only supposed to 
        // exit or be terminated when this server process shutdown. So any the ActiveMQ thread
        // exiting unexpectedly will be treated as a fatal error.
        InetAddress loopback = InetAddress.getByName(null);
        // Port 0 takes any free port. A backlog of 0 uses the default. It binds to loopback only,
        // so only local processes can connect.
        ServerSocket serverSocket = new ServerSocket(0, 0, loopback);

        try {
            ActiveMQBrokerRunnable runnable = new ActiveMQBrokerRunnable(
                    this,
                    activeMQDir,
                    serverSocket.getLocalPort());
            
            // Spawn the background ActiveMQ launcher thread
            launcherThread = new Thread(runnable);
            // As a daemon, the launcher does not keep the server JVM alive on exit.
            launcherThread.setDaemon(true);
            // The accept below has no timeout. It blocks while holding this object's lock until
            // the launched process connects back or the launcher thread ends.
            pendingServerSocket = serverSocket;
            launcherThread.start();
    
            // Wait for the ActiveMQ thread to connect
            workerSocket = serverSocket.accept();
            log.info("ActiveMQ connected to server for shutdown monitoring.");
        }
        finally {
            // Only the listener is closed. The accepted workerSocket stays open for monitoring.
            pendingServerSocket = null;
            serverSocket.close();
        }
    }


    /**
     * Not synchronized as a whole. The join must happen outside the lock, because the launcher
     * thread calls the synchronized launcherThreadComplete before it ends.
     */
    void shutdown() throws Exception {
        Thread launcherThread = null;
        
        synchronized (this) {
            launcherThread = this.launcherThread;
            Socket workerSocket = this.workerSocket;
            
            // The fields are cleared before closing, so launcherThreadComplete sees a null
            // workerSocket and treats the exit as requested, not fatal.
            this.launcherThread = null;
            this.workerSocket = null;
            
            if (workerSocket != null) {
                log.info("Shutting down the ActiveMQ broker...");

                try {
                    // Close failures are ignored. The broker is already being told to stop.
                    workerSocket.close();
                }
                catch (Exception ex) {
                }
            }
        }
        
        if (launcherThread != null) {
            // This blocks until the launcher thread has returned.
            launcherThread.join();
        }
    }
    
    
    void restart() throws Exception {
        // There is no lock across the two calls, so another caller can act between shutdown and
        // start.
        shutdown();
        start();
    }


    /**
     * A non-null workerSocket here means shutdown was not requested, so the exit is unexpected.
     */
    void launcherThreadComplete() {
        ServerSocket listener = pendingServerSocket;
        if (listener != null) {
            try {
                listener.close();
            }
            catch (Exception ex) {
            }
        }
        
        synchronized (this) {
            launcherThread = null;
        
            if (workerSocket != null) {
                log.fatal("Unexpected shutdown of the ActiveMQ broker. "
                        + "Restart the broker to resume server and agent communication.");
                try {
                    workerSocket.close();
                }
                catch (Exception ex) {
                }
                workerSocket = null;    
            }
        }
    }
}
