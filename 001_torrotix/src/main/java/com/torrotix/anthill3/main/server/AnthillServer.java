/*
 * Starts the server process and keeps it alive until it is told to stop. run() reads
 * installed.properties, encrypting three plaintext password values and copying every entry into
 * system properties. It then checks the run-as user, can take an exclusive file lock, and applies
 * web patches. Next it installs a security manager and shutdown hook and starts the database,
 * scheduler, plugins, SSL, broker, network, locking, messaging and web services in a fixed order
 * inside one UnitOfWork. The main thread then blocks in waitForSystemShutdown until
 * requestShutdown sets the shared flag or a shutdown file appears, and finally calls shutdown(),
 * which stops services roughly in reverse, each guarded so one failure does not skip the rest.
 * shutdownLatch is handed to the network system and awaited by both the shutdown hook and
 * shutdown().
 */
package com.torrotix.anthill3.main.server;

import bsh.util.BeanShellBSFEngine;

import com.torrotix.license.LicenseValidationException;
import com.torrotix.anthill3.domain.authentication.LoginConfiguration;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestLogEventListener;
import com.torrotix.anthill3.domain.distribution.DistributedServer;
import com.torrotix.anthill3.domain.distribution.DistributedServerFactory;
import com.torrotix.anthill3.domain.lock.AnthillCachedLockPersistenceManager;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginFactory;
import com.torrotix.anthill3.domain.plugin.PluginLoader;
import com.torrotix.anthill3.domain.plugin.PluginType;
import com.torrotix.anthill3.domain.profile.DependencyDeletedEventListener;
import com.torrotix.anthill3.domain.profile.DependencyUpdatedEventListener;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.repository.accurev.AccurevRepositoryDeletedEventListener;
import com.torrotix.anthill3.domain.repository.accurev.AccurevRepositoryStoredEventListener;
import com.torrotix.anthill3.domain.repository.accurev.AccurevRepositoryStreamPoolManager;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.locking.resource.ResourceLockManager;
import com.torrotix.anthill3.main.server.network.ServerNetworkSystem;
import com.torrotix.anthill3.main.server.network.jms.BrokerInterface;
import com.torrotix.anthill3.main.server.network.jms.BrokerInterfaceFactory;
import com.torrotix.anthill3.main.server.network.jms.ServerBrokerInterface;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactory;
import com.torrotix.anthill3.persistence.remoting.devilfish.RemoteUnitOfWorkService;
import com.torrotix.anthill3.plugin.PluginValidationException;
import com.torrotix.anthill3.security.AnthillServerSecurityManager;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentUpgradeService;
import com.torrotix.anthill3.services.agent.AgentUpgradeServiceServer;
import com.torrotix.anthill3.services.authtoken.AuthTokenService;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.cert.management.CertManagementService;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.anthill3.services.csindex.LocalCodestationIndexService;
import com.torrotix.anthill3.services.database.DatabaseService;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.anthill3.services.distributedserver.CurrentDistributedServerNameLookup;
import com.torrotix.anthill3.services.email.EmailService;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.im.msn.MsnImService;
import com.torrotix.anthill3.services.im.xmpp.XmppImService;
import com.torrotix.anthill3.services.im.yahoo.YahooImService;
import com.torrotix.anthill3.services.jobs.JobService;
import com.torrotix.anthill3.services.jobs.TimeoutService;
import com.torrotix.anthill3.services.license.LicenseService;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapperServer;
import com.torrotix.anthill3.services.lock.AnthillLockManager;
import com.torrotix.anthill3.services.lock.LockManagerAgentStatusChangeListener;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.anthill3.services.lock.ResourceLockManagerWrapper;
import com.torrotix.anthill3.services.monitor.MonitorService;
import com.torrotix.anthill3.services.notification.NotificationService;
import com.torrotix.anthill3.services.repositoryusers.RepositoryUsersService;
import com.torrotix.anthill3.services.scheduler.ScheduleDeletedEventListener;
import com.torrotix.anthill3.services.scheduler.ScheduleStoredEventListener;
import com.torrotix.anthill3.services.scheduler.Scheduler;
import com.torrotix.anthill3.services.security.SecurityRequirementsService;
import com.torrotix.anthill3.services.summary.BuildWorkflowSummaryService;
import com.torrotix.anthill3.services.tomcat.Tomcat;
import com.torrotix.anthill3.services.trigger.EventScriptStoredEventListener;
import com.torrotix.anthill3.services.trigger.EventTriggerDeletedEventListener;
import com.torrotix.anthill3.services.trigger.EventTriggerService;
import com.torrotix.anthill3.services.trigger.EventTriggerStoredEventListener;
import com.torrotix.anthill3.services.workflow.WorkflowService;
import com.torrotix.codestation2.server.locking.CodestationRepositoryLockManagerFactory;
import com.torrotix.commons.fileutils.FileExtensionFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.locking.AutoReleaseLockPool;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.basic.BasicLockManager;
import com.torrotix.commons.locking.basic.RuntimeLockPersistenceManager;
import com.torrotix.commons.service.ClassServicesConfigurationLoader;
import com.torrotix.commons.service.ClassServicesConfigurationLoaderImplXml;
import com.torrotix.commons.services.event.JMSEventService;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.ClientAuthMode;
import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.devilfish.services.method.MethodCallService;
import com.torrotix.devilfish.services.temp.TempFileService;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.security.auth.login.Configuration;

import org.apache.bsf.BSFManager;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

/**
 * Runnable so that run() holds the whole lifecycle on the calling thread: startup, the blocking
 * wait, and teardown, in that order.
 */
public class AnthillServer implements Runnable {
    private static final Logger log = Logger.getLogger(AnthillServer.class.getName());
    /**
     * Relative path, so it resolves against the working directory; creating this file from outside
     * is a way to stop the server, since waitForSystemShutdown checks for it about once a second.
     */
    public static final File SHUTDOWN_FILE = new File("shutdown");
    /**
     * Also relative to the working directory; it is only opened and locked when the exclusive-lock
     * property below is true.
     */
    private static final File SERVER_LOCK_FILE = new File("server.lck");
    private static final String WEB_PATCH = "patches/web";
    /**
     * Read with Boolean.getBoolean, so it must be a system property; because
     * loadInstalledProperties copies every installed property into system properties, setting it
     * in installed.properties is enough to turn the check on.
     */
    private static final String ACQUIRE_EXCLUSIVE_FILE_LOCK =
            "install.server.exclusive.file.lock";

    /**
     * Assigned only by main, so getInstance returns null when run() is driven some other way.
     */
    private static AnthillServer instance = null;

    /**
     * Non-null only after tryLock succeeded; acquireServerExclusivityLock reports success by
     * testing this field.
     */
    private FileLock serverExclusivityLock;

    /**
     * Any Throwable escaping run() prints its trace and exits with status 1; a normal return
     * leaves the JVM to exit once no non-daemon threads remain.
     */
    public static void main(String[] args) {
        // No need for a UnitOfWork, the run() will create that
        instance = new AnthillServer();

        try {
            instance.run();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public static AnthillServer getInstance() {
        return instance;
    }

    private Scheduler scheduler = null;
    private Tomcat tomcat = null;
    private DatabaseService databaseService = null;
    /**
     * Written under the object monitor by requestShutdown and read in the loop of
     * waitForSystemShutdown; volatile so other threads also see the latest value.
     */
    private volatile boolean shutdown = false;
    /**
     * Kept so shutdown() can unregister the hook; otherwise a normal stop would run it again at
     * JVM exit.
     */
    private Thread shutdownHook = null;
    private Log4jFileWatcher log4jFileWatcher = null;
    private Thread log4jFileWatcherThread = null;
    private ServerNetworkSystem networkSystem;
            
    /**
     * Count of one, passed to ServerNetworkSystem; the shutdown hook waits on it for at most 60
     * seconds, while shutdown() waits on it with no limit after stopping the network system.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);
    private SslSupport sslSupport;

    static {
        // Runs once when the class loads, before main creates an instance, so every JAAS login in
        // the process uses LoginConfiguration.
        Configuration.setConfiguration(new LoginConfiguration());
    }
    
    /**
     * Startup steps depend on their order: the database must run before the first UnitOfWork, the
     * broker and network need the SSL settings, and the web UI and recovery come last. Any
     * exception aborts the remaining steps and turns into a shutdown request, so the thread passes
     * straight through the wait into shutdown().
     */
    public void run() {
        // Stays null until the database is up; the finally block closes it only when it was
        // created.
        UnitOfWork uow = null;

        try {
            // getAnthillHome is "..", made canonical here: a working directory of /opt/ahp/bin
            // gives /opt/ahp, which is published as ANTHILL_HOME and used below for index, web and
            // library paths.
            File ahpBase = getAnthillHome().getCanonicalFile();
            System.setProperty("ANTHILL_HOME", ahpBase.getPath());

            // Found through the class loader; without it startup throws into the outer catch,
            // which logs and requests shutdown.
            URL log4jURL = getClass().getClassLoader().getResource("log4j.properties");
            if (log4jURL == null) {
                throw new Exception("No log4j.properties file could be found.");
            }

            // Quiet log4j internal logging and raise the JUL root logger level
            LogLog.setQuietMode(true);
            LogLog.setInternalDebugging(false);
            // Sets the java.util.logging root logger to WARNING, so library output through that
            // API below WARNING is dropped.
            LogManager.getLogManager().getLogger("").setLevel(java.util.logging.Level.WARNING);

            // Loaded before the user check because the expected user comes from this file; loading
            // also sets all its entries as system properties, which later steps read.
            Properties installedProps = loadInstalledProperties();

            String runAsUser = installedProps.getProperty("install.server.user");
            String currentUser = System.getProperty("user.name");
            // A missing or empty install.server.user skips the check. A mismatch exits with status
            // 1 at once; the shutdown hook is not registered yet, so it does not run.
            if (StringUtils.isNotEmpty(runAsUser) && !StringUtils.equals(runAsUser, currentUser)) {
                String msg = String.format("Excpected to be run as %s but detected user %s",
                                           runAsUser, currentUser);
                log.error(msg);
                System.exit(1);
            }
            
            // True only when the system property equals "true", ignoring case; any other value or
            // an absent property skips the lock.
            boolean acquireExclusiveFileLock = Boolean.getBoolean(ACQUIRE_EXCLUSIVE_FILE_LOCK);
            // Short-circuit keeps the lock file untouched when the check is off; failing to get
            // the lock exits before any service has started.
            if (acquireExclusiveFileLock && !acquireServerExclusivityLock()) {
                log.error("Unable to acquire exclusive file lock. "
                    + "This happens when the server is already running or is installed on NFS. If installed on NFS, "
                    + "turn this check off in the conf/server/installed.properties file using the"
                    + " install.server.exclusive.file.lock property.");
                System.exit(1);
            }

            // Start the log4j file watcher.  This is being done early in the startup
            // process so that we can see any log4j.properties updates from that point.
            log4jFileWatcher = new Log4jFileWatcher(new File(log4jURL.getFile()), 60000);
            // One synchronous update applies the current log4j configuration before the watcher
            // thread starts polling every 60000 ms.
            log4jFileWatcher.update();
            log4jFileWatcherThread =
                new Thread(log4jFileWatcher, "Log4j File Watcher");
            // Daemon so the watcher never keeps the JVM alive; shutdown() still stops and
            // interrupts it explicitly.
            log4jFileWatcherThread.setDaemon(true);
            log4jFileWatcherThread.start();

            System.out.println("Starting AnthillPro3 Server");

            // extract any web patches now so they've been applied before the server + sessions start
            File webPatch = new File(getAnthillHome(), WEB_PATCH);
            // Each .zip in patches/web is expanded over opt/tomcat/webapps/ROOT before Tomcat
            // starts; other files are ignored and the zips are left in place, so they are applied
            // again on every start.
            if (webPatch.isDirectory()) {
                File[] files = webPatch.listFiles();
                // listFiles returns null on an I/O error; ArrayUtils.isNotEmpty treats null and an
                // empty array alike, so either case skips the loop.
                if (ArrayUtils.isNotEmpty(files)) {
                    for (File file : files) {
                        if (file.getName().endsWith(".zip")) {
                            String tomcatRoot = "opt/tomcat/webapps/ROOT";
                            File unzip = new File(getAnthillHome(), tomcatRoot);
                            FileUtils.expandArchive(file, unzip);
                        }
                    }
                }
            }
            
            System.out.println("Starting Security Manager");
            // Wraps whatever security manager is already installed, which may be null.
            System.setSecurityManager(new AnthillServerSecurityManager(System.getSecurityManager()));

            // Remove any stale shutdown file
            if (SHUTDOWN_FILE.exists()) {
                // A leftover file must go before the wait loop, otherwise waitForSystemShutdown
                // would see it at once and stop the freshly started server; a failed delete only
                // logs a warning.
                if (!SHUTDOWN_FILE.delete()) {
                    log.warn("Unable to delete shutdown file '" + SHUTDOWN_FILE.getPath() + "'.");
                }
            }

            // Runs when the JVM is terminating, for example on Ctrl-C. It sets the shutdown flag
            // so the main thread leaves its wait and runs shutdown(), then waits up to 60 seconds
            // on the latch, because the JVM halts once all hooks have returned.
            shutdownHook = new Thread() {
                public void run() {
                    // log so user doesn't think the server froze on ctrl-c
                    log.info("Unexpected shutdown requested, server may take up to 1 minute to stop");
                    requestShutdown();
                    
                    // wait on world to stop
                    try {
                        shutdownLatch.await(60, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        log.error(e, e);
                    }
                }
            };
            // Registered after the early System.exit checks, so those exits do not trigger this
            // hook.
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            // Register the BeanShell scripting engine with BSF
            BSFManager.registerScriptingEngine("beanshell", BeanShellBSFEngine.class.getName(), null);

            // Enable P6Spy
            Class.forName("com.p6spy.engine.spy.P6SpyDriver");

            Properties props = null;

            // Lists every system property, including all values copied from installed.properties,
            // but only at debug level.
            if (log.isDebugEnabled()) {
                props = System.getProperties();

                if (props != null) {
                    Iterator keyItr = props.keySet().iterator();

                    while(keyItr.hasNext()) {
                        String key = (String) keyItr.next();
                        log.debug(key + "=" + System.getProperty(key));
                    }
                }
            }

            // Initialize the ClassServiceLoader...
            System.setProperty(ClassServicesConfigurationLoader.class.getName(),
                ClassServicesConfigurationLoaderImplXml.class.getName());

            // Makes libraries that load classes through the thread context loader see this class's
            // loader; the same assignment is repeated before the scheduler starts.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            log.debug("Context ClassLoader: " + Thread.currentThread().getContextClassLoader());
            log.debug("Main Class ClassLoader: " + getClass().getClassLoader());
            log.debug("System Classloader: " + ClassLoader.getSystemClassLoader());

            // Start the database
            System.out.println("Database starting...");
            // The database has to run before UnitOfWork.create, which binds work to the system
            // user.
            databaseService = DatabaseService.getInstance();
            databaseService.startDatabase();
            System.out.println("Database started");

            // This unit of work spans the rest of startup; it is committed at several points and
            // closed in the finally block whether startup succeeds or not.
            uow = UnitOfWork.create(UserFactory.getSystemUser());

            // Start the external services
            SecurityRequirementsService.start();
            log.debug("SecurityRequirementsService started");
            RepositoryUsersService.start();

            // Licensing only affects the printed message; an exception while checking is printed
            // and startup carries on.
            try {
                if (LicenseService.getInstance().isLicensed()) {
                    System.out.println("Valid license found");
                }
                else {
                    System.out.println("No valid license found");
                }
            }
            catch (Exception sle) {
                sle.printStackTrace();
            }

            // Fixed name for the main server, also published through
            // CurrentDistributedServerNameLookup for domain objects.
            String serverName = "AnthillPro3-Main";

            // Setup static access to this name to be easily access by domain objects
            CurrentDistributedServerNameLookup.getInstance().setName(serverName);

            DistributedServer server =
                DistributedServerFactory.getInstance().restoreForName(serverName);
            // On first start no record exists, so one is created as accessible by all and stored;
            // on every start host, port and secure are then set from installed properties.
            if (server == null) {
                server = new DistributedServer();
                server.setName(serverName);
                server.setAccessibleByAll(true);
                server.store();
            }

            server.setHost(installedProps.getProperty("install.server.web.ip"));
            // A missing or non-numeric install.server.web.port makes Integer.valueOf throw, which
            // aborts startup through the outer catch.
            server.setPort(Integer.valueOf(installedProps.getProperty("install.server.web.port")));
            server.setSecure(Boolean.valueOf(installedProps.getProperty("install.server.web.always.secure")));

            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            System.out.println("Scheduler starting...");
            scheduler = Scheduler.getInstance();
            scheduler.start();
            // Commits the work done so far in this unit of work, including any server record
            // created above.
            uow.commit();
            System.out.println("Scheduler started");

            ServiceRegistry registry = ServiceRegistry.getInstance();

            System.out.println("Loading Server Settings...");
            ServerSettingsFactory settingsFactory = ServerSettingsFactory.getInstance();
            // The settings restored here feed the SSL setup, the socket factories and the network
            // bind and multicast addresses below.
            ServerSettings settings = settingsFactory.restore();
            System.out.println("Server Settings loaded");

            // These services are added to the registry that ServerNetworkSystem receives later, so
            // they are in place before the network starts.
            registry.addService(new VarService(new DefaultServerConfiguration()));
            registry.addService(TempFileService.createInstance("anthill3/temp.dir"));
            registry.addService(new MethodCallService());
            registry.addService(new FileService());
            
            System.out.println("Loading plugins...");
            // Load any plugin files that were uploaded (ie. placed
            // in the stage directory.
            loadStagedPlugins();
            
            sslSupport = new SslSupport();
        	// The keystore password is stored encrypted in the settings and decrypted here; the
        	// key password and keystore file are passed as returned.
        	sslSupport.setKeyStorePassword(CryptStringUtil.decrypt(settings.getKeystorePassword()));
        	sslSupport.setKeyPassword(settings.getKeystoreKeyPassword());
        	sslSupport.setKeyStoreFile(settings.getKeystoreFile());
        	// Mutual auth turns on certificate checking and storing of untrusted certificates
        	// together, and below it also selects REQUIRED rather than NOT_DESIRED client
        	// authentication.
        	sslSupport.setCheckCertificates(settings.isMutualAuth());
        	sslSupport.setStoreUntrustedCertificates(settings.isMutualAuth());

            ClientAuthMode authMode = settings.isMutualAuth() ? ClientAuthMode.REQUIRED : ClientAuthMode.NOT_DESIRED;
            sslSupport.setClientAuthMode(authMode);
            // Keystore check interval in seconds, passed on to SslSupport.
            sslSupport.setKeyStoreCheckSeconds(60);
            
            try {
                // A missing key alias or a missing keystore file both become exceptions that abort
                // startup and request shutdown; the file case is rewrapped with the keystore path
                // in the message.
                if(!sslSupport.isKeyPresent(settings.getKeystoreKeyAlias())) {
                    throw new IllegalStateException("Anthill Server key '" + settings.getKeystoreKeyAlias() + "' has not been created. A key should have been created on installation.");
                }
            } catch (FileNotFoundException e) {
                throw new Exception("Anthill Keystore not found. '" + 
                        		settings.getKeystoreFile() + "' is required.", e);
            }
            
            // the ActiveMQ broker runs with the same SSL settings as the server
            ServerBrokerInterface brokerInterface = new ServerBrokerInterface(sslSupport);
            
            // Stored in the factory before start so shutdown() can later fetch and stop it through
            // BrokerInterfaceFactory.
            BrokerInterfaceFactory.setBrokerInterface(brokerInterface);
            brokerInterface.start();
            
            SocketFactory socketFactory = null;
            ServerSocketFactory serverSocketFactory = null;
            
            // Only the secure setting picks SSL socket factories for the network system and gives
            // the agent upgrade service the SSL support; the broker above uses sslSupport whatever
            // this setting is.
            if (settings.isSecure()) {
                socketFactory = sslSupport.getSSLSocketFactory();
                serverSocketFactory = sslSupport.getSSLServerSocketFactory();
                
                AgentUpgradeServiceServer upgradeService = (AgentUpgradeServiceServer) AgentUpgradeService.getInstance();
                upgradeService.setSslSupport(sslSupport);
            } else {
                socketFactory = SocketFactory.getDefault();
                serverSocketFactory = ServerSocketFactory.getDefault();
            }
            
            // The network system gets the shutdown latch, the service registry, the chosen socket
            // factories and the bind and multicast addresses from the server settings.
            networkSystem = new ServerNetworkSystem(shutdownLatch, registry, 
                        		socketFactory, serverSocketFactory, 
                            settings.getBindAddress(), 
                            settings.getMulticastSocketAddress());
            
            networkSystem.start();

            CertManagementService.start();
            
            RemoteUnitOfWorkService uowService = new RemoteUnitOfWorkService();
            // Called only for the singleton's creation before the remote unit-of-work service
            // becomes reachable through the registry.
            UnitOfWorkFactory.getInstance();
            registry.addService(uowService);

            EventService.start();

            AgentManager agentManager = AgentManager.getInstance();
            LockManagerAgentStatusChangeListener agentListener = new LockManagerAgentStatusChangeListener();
            // The lock manager's agent listener is attached before startLockingServices creates
            // the agent lock manager.
            agentManager.addAgentStatusChangeListener(agentListener);

            // Reads install.server.lockThreadCount from the installed properties to size the agent
            // and resource lock managers.
            startLockingServices(installedProps);

            // start the event trigger service
            EventTriggerService.getInstance();

            // start the notification service
            NotificationService.getInstance().start();

            // start the timeout service
            TimeoutService.getInstance();

            // Like the neighbouring getInstance calls, used only to create and start the
            // singleton; the result is not kept.
            JobService.getInstance();

            // Initialize the build workflow summary service
            BuildWorkflowSummaryService.getInstance();

            // Initialize the AccuRev stream pool manager
            AccurevRepositoryStreamPoolManager.getInstance();

            System.out.println("Build Service and Dependency Cache starting...");
            BuildService buildService = BuildService.getInstance();
            // init() runs before plugins and messaging listeners, which come later in this method.
            buildService.init();
            System.out.println("Build Service and Dependency Cache started");

            // start the authentication token service
            AuthTokenService.getInstance().start();

            EmailService.start();
            
            try {
                // Each instant-messaging service is started in its own try, so a failure is logged
                // and startup goes on without it.
                YahooImService.getInstance().start();
            } catch (Exception e) {
                log.error("Could not start Yahoo IM service!", e);
            }
            
            try {
                XmppImService.getInstance().start();
            } catch (Exception e) {
                log.error("Could not start XMPP IM service!", e);
            }

            try {
                MsnImService.getInstance().start();
            } catch (Exception e) {
                log.error("Could not start MSN IM service!", e);
            }
            
            // start cleanup service
            new BeansIntrospectorCleaner();

            // Runs after the services above are up, so plugin activate methods can use them.
            startServerPlugins();

            MonitorService.getInstance();
            
            // Enabled only when the codestation.indexing system property is "true". The index is
            // rebuilt only when its directory is missing or empty, then registered so
            // CodestationIndexService.getInstance can return it at shutdown.
            if (Boolean.getBoolean("codestation.indexing")) {
                File csIndexDir = new File(ahpBase, "var/codestation_index");
                boolean seedIndex = !csIndexDir.isDirectory() || ArrayUtils.isEmpty(csIndexDir.listFiles());
                LocalCodestationIndexService indexService = new LocalCodestationIndexService(csIndexDir);
                if (seedIndex) {
                	indexService.rebuildIndex();
                }
                com.torrotix.commons.service.ServiceRegistry.getInstance()
                        .registerService(CodestationIndexService.class, indexService);
            }
            
            // The cast means startup fails unless the factory returns a JMSEventService; all
            // listeners below are registered before start() is called.
            JMSEventService jmsEventService = (JMSEventService) DistributedEventServiceFactory.getEventService();

            jmsEventService.registerEventListener(new AccurevRepositoryStoredEventListener());
            jmsEventService.registerEventListener(new AccurevRepositoryDeletedEventListener());
            jmsEventService.registerEventListener(new BuildRequestLogEventListener());
            jmsEventService.registerEventListener(new DependencyDeletedEventListener());
            jmsEventService.registerEventListener(new DependencyUpdatedEventListener());
            jmsEventService.registerEventListener(new EventScriptStoredEventListener());
            jmsEventService.registerEventListener(new EventTriggerDeletedEventListener());
            jmsEventService.registerEventListener(new EventTriggerStoredEventListener());
            jmsEventService.registerEventListener(new ScheduleDeletedEventListener());
            jmsEventService.registerEventListener(new ScheduleStoredEventListener());

            jmsEventService.start();

            System.out.println("Starting Web UI...");

            // copy external web jars
            File extWebDir = new File(ahpBase, "lib/ext/web");

            // Jars in lib/ext/web are copied into the web application's WEB-INF/lib before Tomcat
            // starts, so the web application can load them.
            if (extWebDir.exists()) {
                File webLib = new File(ahpBase, "opt/tomcat/webapps/ROOT/WEB-INF/lib");
                IO.copy(extWebDir, webLib);
            }

            // Instantiate and start the tomcat shim
            tomcat = new Tomcat();
            tomcat.start();
            System.out.println("Web UI started");

            // Do recovery
            WorkflowService.getInstance().recover();
        }
        catch (Exception e) {
            // The exception is logged and the rest of startup is skipped; services that never
            // started are left for shutdown() to handle through its null checks and per-step
            // catches.
            log.error(e.getMessage(), e);

            // Force a shutdown
            requestShutdown();
        }
        finally {
            // Close the unit of work
            if (uow != null) {
                uow.close();
            }
        }

        // Spend all of our time waiting for a shutdown
        try {
            // Returns only once the shutdown flag is set, which happens at once if startup failed.
            waitForSystemShutdown();
        }
        finally {
            try {
                // A fresh unit of work for teardown; it is committed and closed even when
                // shutdown() throws.
                UnitOfWork shutdownUow = UnitOfWork.create(UserFactory.getSystemUser());
                try {
                    shutdown();
                }
                finally {
                    shutdownUow.commitAndClose();
                }
            }
            catch (PersistenceException e) {
                // Wrapped so the failure leaves run(); main then prints it and exits with status
                // 1.
                throw new RuntimeException(e);
            }
        }

        // Really done
        log.info("Server shutdown complete");
    }

    /**
     * Synchronized because notifyAll needs the monitor; it wakes waitForSystemShutdown from its
     * one-second wait at once. Calling it again only re-sets the flag.
     */
    public synchronized void requestShutdown() {
        shutdown = true;
        notifyAll();
    }

    /**
     * The remote address is not used; every caller gets the same shutdown request.
     */
    public void stopSystem(InetAddress remoteAddress) {
        requestShutdown();
    }

    /**
     * Holds the monitor, which wait(1000) releases while sleeping; the file is checked once per
     * second and requestShutdown can be called from inside because the monitor is reentrant. An
     * interrupt is logged and the loop continues, so only the flag ends it.
     */
    protected synchronized void waitForSystemShutdown() {
        try {
            while (!shutdown) {
                if (SHUTDOWN_FILE.exists()) {
                    requestShutdown();
                }
                else {
                    try {
                        wait(1000);
                    }
                    catch (InterruptedException ie) {
                        log.info("Thread-" + Thread.currentThread() + " was interrupted, "
                                + "checking if shutdown is required: " + ie.getMessage());
                    }
                }
            }
        }
        finally {
            // Removes the file that triggered the stop so it is not found again later.
            if (SHUTDOWN_FILE.exists()) {
                if (!SHUTDOWN_FILE.delete()) {
                    log.warn("Unable to delete existing shutdown file '"
                            + SHUTDOWN_FILE.getPath() + "'.");
                }
            }
        }
    }

    /**
     * Stops are issued first for each service, then the method waits for the job, timeout, event
     * and Tomcat services to finish. The database is stopped after the final commit, then the
     * network, broker, index and log watcher. Every step catches Throwable so one failure never
     * skips later steps.
     */
    private void shutdown() {
        BrokerInterface brokerInterface;
        
        log.warn("Shutting down server...");

        PrintWriter threadDumpWriter = null;

        // Attempt to create thread dump first thing
        try {
            // The thread dump is taken before anything stops, so it shows the running state;
            // FileWriter truncates, so each shutdown replaces the previous dump in the logs
            // directory.
            ThreadDump threadDump = new ThreadDump();

            String logsDir = VarService.getInstance().getVarValue("anthill3/logs.dir");
            File threadDumpFile = new File(logsDir, "ah3server_threaddump.out");
            threadDumpWriter = new PrintWriter(new FileWriter(threadDumpFile));
            threadDumpWriter.println("Anthill Server Thread Dump for Shutdown at " + new Date());
            threadDumpWriter.println();
            threadDump.write(threadDumpWriter);
            threadDumpWriter.close();
            log.info("Thread dump successfully written to " + threadDumpFile.getAbsolutePath());
        }
        catch (Exception e) {
            // A failed dump only logs a warning; shutdown continues.
            log.warn("Unable to write thread dump to log file on exit: " + e.toString());
        }
        finally {
            // close the file stream...
            if (threadDumpWriter != null) {
                threadDumpWriter.close();
            }
        }

        // Shutdown hook no longer necessary
        try {
            if (shutdownHook != null) {
                // When the JVM is already shutting down, as when the hook started this stop,
                // removeShutdownHook throws IllegalStateException, which is caught below.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
        }
        catch (IllegalStateException e) {
            //Shutdown in progress, ignore.
        }

        try {
            CertManagementService.stop();
        }
        catch (Throwable t) {
            log.error("Failure during CertManagementService shutdown", t);
        }
 
        // Null when startup failed before the scheduler was created.
        if (scheduler != null) {
            try {
                scheduler.shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during Scheduler shutdown", t);
            }
        }

        try {
            BuildService.getInstance().shutdown();
        }
        catch (Throwable t) {
            log.error("Failure during Build Service shutdown", t);
        }

        try {
            NotificationService.getInstance().shutdown();
        }
        catch (Throwable t) {
            log.error("Failure during NotificationService shutdown", t);
        }

        try {
            JobService.getInstance().shutdown();
        }
        catch (Throwable t) {
            log.error("Failure during JobService shutdown", t);
        }

        try {
            TimeoutService.getInstance().shutdown();
        }
        catch (Throwable t) {
            log.error("Failure during TimeoutService shutdown", t);
        }

        try {
            WorkflowService.getInstance().shutdown();
        }
        catch (Throwable t) {
            log.error("Failure during WorkflowService shutdown", t);
        }

        try {
            AgentManager.getInstance().shutdown();
        }
        catch (Throwable t) {
            log.error("Failure during AgentPool shutdown", t);
        }

        try {
            EventService.getInstance().shutdown();
        }
        catch (Throwable t) {
            log.error("Failure during EventService shutdown", t);
        }

        // Its broker connection would otherwise keep the JVM alive after run returns.
        try {
            ((JMSEventService) DistributedEventServiceFactory.getEventService()).stop();
        }
        catch (Throwable t) {
            log.error("Failure during distributed event service shutdown", t);
        }

        // Stops the agent, resource and codestation lock components, each in its own try.
        stopLockingServices();

        try {
            AuthTokenService.getInstance().stop();
        }
        catch (Throwable t) {
            log.error("Failure during EmailService shutdown", t);
        }

        try {
            SecurityRequirementsService.stop();
        }
        catch (Throwable t) {
            log.error("Failure during SecurityRequirementsService shutdown", t);
        }

        try {
            EmailService.stop();
        }
        catch (Throwable t) {
            log.error("Failure during EmailService shutdown", t);
        }

        try {
            if (YahooImService.getInstance() != null) {
                YahooImService.getInstance().stop();
            }
        }
        catch (Throwable t) {
            log.error("Failure stopping Yahoo IM service", t);
        }
        
        try {
            if (XmppImService.getInstance() != null) {
                XmppImService.getInstance().stop();
            }
        }
        catch (Throwable t) {
            log.error("Failure stopping XMPP IM service", t);
        }

        try {
            if (MsnImService.getInstance() != null) {
                MsnImService.getInstance().stop();
            }
        }
        catch (Throwable t) {
            log.error("Failure stopping MSN IM service", t);
        }

        // Only signals Tomcat to stop here; waiting for it comes after the other stop signals so
        // they wind down at the same time.
        if (tomcat != null) {
            try {
                tomcat.shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during Tomcat shutdown", t);
            }
        }

        try {
            log.debug("Waiting for JobService shutdown");
            // Waiting starts only after all stop signals were sent, so these services shut down in
            // parallel.
            JobService.getInstance().waitForShutdown();
        }
        catch (Throwable t) {
            log.error("Failure while waiting for JobService shutdown", t);
        }

        try {
            log.debug("Waiting for TimeoutService shutdown");
            TimeoutService.getInstance().waitForShutdown();
        }
        catch (Throwable t) {
            log.error("Failure while waiting for TimeoutService shutdown", t);
        }

        if (EventService.getInstance() != null) {
            try {
                log.debug("Waiting for EventService shutdown");
                EventService.getInstance().waitForShutdown();
            }
            catch (Throwable t) {
                log.error("Failure while waiting for EventServer shutdown", t);
            }
        }

        try {
            if (tomcat != null) {
                log.debug("Waiting for Tomcat shutdown");
                tomcat.waitForShutdown();
            }
        }
        catch (Throwable t) {
            log.error("Failure while waiting for Tomcat shutdown", t);
        }

        // Non-null only when startup reached the database; the current unit of work is committed
        // first so nothing pending is lost when the database stops.
        if (databaseService != null) {
            try {
                UnitOfWork.getCurrent().commitAndClose();
            }
            catch (Throwable t) {
                log.error("Failure during final commit", t);
            }
            try {
                databaseService.stopDatabase();
            }
            catch (Throwable t) {
                log.error("Failure during DatabaseService shutdown", t);
            }
        }

        try {
            // Waits with no time limit on the latch that was given to the network system at
            // startup.
            networkSystem.stop();
            shutdownLatch.await();
        }
        catch (Throwable t) {
            log.error("Failure while waiting for network shutdown", t);
        }

        // Fetched from the factory where run() stored it; null when startup ended before the
        // broker was set.
        brokerInterface = BrokerInterfaceFactory.getBrokerInterface();
        
        if (brokerInterface != null) {
            try {
                brokerInterface.stop();
            }
            catch (Throwable t) {
                log.error("Failure during ActiveMQ broker shutdown", t);
            }
        }
        
        try {
            CodestationIndexService cis = CodestationIndexService.getInstance();
            // Only the local index service is stopped and awaited; other implementations returned
            // by getInstance are left alone.
            if (cis instanceof LocalCodestationIndexService) {
                LocalCodestationIndexService lcis = (LocalCodestationIndexService) cis;
                lcis.shutdown();
                lcis.awaitShutdown();
            }
        }
        catch (Throwable t) {
            log.error("Failure during Build Service shutdown", t);
        }

        // The log watcher stops last, so log4j configuration changes still apply while the other
        // services shut down; the interrupt wakes its thread if it is sleeping.
        if (log4jFileWatcher != null) {
            log4jFileWatcher.stop();
        }

        if (log4jFileWatcherThread != null) {
            log4jFileWatcherThread.interrupt();
        }
    }

    /**
     * The Anthill install directory, taken as the parent of the working directory.
     * @return a File object
     */
    public File getAnthillHome() {
        // A relative path: it depends on the working directory at each use, and only run() turns
        // it into a canonical path.
        return new File("..");
    }

    /**
     * For any plugin zip files that were previously uploaded
     * (ie. present in the stage directory), load the plugin
     * into Anthill. New plugins are moved into the plugin directory,
     * upgrades are applied and already loaded ones are deleted.
     * 
     * @throws PersistenceException
     */
    void loadStagedPlugins() throws PersistenceException {
        // The plugin directory comes from the VarService value anthill3/plugin.dir; staged uploads
        // sit in its stage subdirectory.
        File pluginDir = getVarValueFile("anthill3/plugin.dir");
        File pluginStageDir = new File(pluginDir, "stage");

        if (pluginStageDir.isDirectory()) {
            // Commits earlier work first, so a cancel inside the loop only discards the failing
            // plugin's changes.
            UnitOfWork.getCurrent().commit();

            // Only .zip files are considered; other staged files are left where they are.
            File[] plugins = pluginStageDir.listFiles(new FileExtensionFilter("zip"));
            for(File stagePluginFile : plugins) {
                try {
                    PluginLoader loader = new PluginLoader(stagePluginFile);

                    PluginLoader.PluginStatus status = loader.getLoadStatus();
                    if (status == PluginLoader.PluginStatus.NEW) {
                        loader.loadNewPlugin();
                        Plugin plugin = loader.getPlugin();
                        // The final name joins plugin id and version, so a plugin id foo with
                        // version 3 becomes foo_3.zip in the plugin directory.
                        String loadedFileName = plugin.getPluginId() + "_" + plugin.getPluginVersion() + ".zip";
                        File finalPluginFile = new File(pluginDir, loadedFileName);

                        // If the move fails the error is logged and the staged file stays, which
                        // also keeps the stage directory from being deleted below.
                        boolean renameSuccess = stagePluginFile.renameTo(finalPluginFile);
                        if (renameSuccess) {
                            log.info("Loaded new plugin file " + finalPluginFile);
                        }
                        else {
                            log.error("Failed to move stage plugin file (" + stagePluginFile + ") " +
                                    " to final location ( " + finalPluginFile + " )");
                        }
                    }
                    else if (status == PluginLoader.PluginStatus.UPGRADE ||
                            status == PluginLoader.PluginStatus.PATCH) {
                        log.warn("Found an update to already loaded plugin file " + stagePluginFile);
                        // Upgrades and patches are loaded and committed through the loader; the
                        // staged file itself is neither moved nor deleted here.
                        loader.loadUpgrade();
                        loader.commitUpgrade();
                    }
                    else if (status == PluginLoader.PluginStatus.NO_CHANGE){
                        // This plugin has already been loaded, just delete
                        // the staged version.
                        log.info("Found already loaded plugin file " + stagePluginFile);
                        // The delete result is not checked, so a file that cannot be removed stays
                        // in the stage directory.
                        stagePluginFile.delete();
                    }
                    else {
                        // Raised for a status this code does not handle; it is caught just below
                        // like a load failure.
                        throw new IllegalStateException("Unknown plugin load state " + status);
                    }
                    // Committing after each plugin keeps each one's changes separate from the
                    // next.
                    UnitOfWork.getCurrent().commit();
                }
                catch (IllegalStateException e) {
                    // Each checked failure is logged and the current unit of work cancelled, and
                    // the loop goes on to the next file; other runtime exceptions leave the method
                    // and abort startup.
                    log.error("Could not load plugin file " + stagePluginFile, e);
                    UnitOfWork.getCurrent().cancel();
                }
                catch (IOException e) {
                    log.error("Could not load plugin file " + stagePluginFile, e);
                    UnitOfWork.getCurrent().cancel();
                }
                catch (PluginValidationException e) {
                    log.error("Could not load plugin file " + stagePluginFile, e);
                    UnitOfWork.getCurrent().cancel();
                }
                catch (LicenseValidationException e) {
                    log.error("Could not load plugin file " + stagePluginFile, e);
                    UnitOfWork.getCurrent().cancel();
                }
                catch (GeneralSecurityException e) {
                    log.error("Could not load plugin file " + stagePluginFile, e);
                    UnitOfWork.getCurrent().cancel();
                }
                catch (PersistenceException e) {
                    log.error("Could not load plugin file " + stagePluginFile, e);
                    UnitOfWork.getCurrent().cancel();
                }
            }

            // File.delete removes only an empty directory, so the stage directory survives while
            // any staged file remains.
            pluginStageDir.delete();
        }

        // Commits even when there was no stage directory.
        UnitOfWork.getCurrent().commit();
    }

    /**
     * Execute any active server plugins
     */
    void startServerPlugins() {
        // Settings are restored once per plugin inside the loop. A property group whose active
        // value parses as true, ignoring case, has its activate method run; a missing active
        // property counts as inactive.
        try {
            Plugin[] plugins = PluginFactory.getInstance().restoreAllForType(PluginType.SERVER_PLUGIN);
            for (Plugin plugin : plugins) {
                ServerSettings settings = ServerSettingsFactory.getInstance().restore();

                PropertyValueGroup[] pvgs = settings.getPropertyValueGroupsForPlugin(plugin);

                for (PropertyValueGroup pvg : pvgs) {
                    PropertyValue activeValue = pvg.getPropertyValue("active");
                    if (activeValue != null && Boolean.parseBoolean(activeValue.getValue())) {
                        try {
                            plugin.runPropertyValueGroupMethod(pvg, "activate");
                            System.out.println("Started active server plugin property group '"
                                + pvg.getName() + "' for plugin '" + plugin.getName() + "'");
                        }
                        catch (Exception e) {
                            // A failing group is logged and the remaining groups and plugins still
                            // start.
                            log.error("Error starting active server plugin property group '"
                                + pvg.getName() + "' for plugin '" + plugin.getName() + "'", e);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // A failure outside one group's activation, such as restoring plugins or settings,
            // ends the whole pass, so later plugins are not started.
            log.error("Error starting active server plugins: " + e.getMessage(), e);
        }
    }

    File getVarValueFile(String varName) {
        // Builds the File straight from the VarService value, relative to the working directory if
        // that value is relative.
        return new File(VarService.getInstance().getVarValue(varName));
    }

    /**
     * The stream is left open, since closing it would release the lock, so the lock is held while
     * the process runs. tryLock returns null when another process holds the file; an IOException
     * is logged and also reports failure.
     */
    private boolean acquireServerExclusivityLock() {
        try {
            FileOutputStream lockFile = new FileOutputStream(SERVER_LOCK_FILE);
            FileChannel channel = lockFile.getChannel();
            serverExclusivityLock = channel.tryLock();
        } catch (IOException e) {
            log.error("Unable to acquire server exclusivity lock due to exception", e);
        }

        return serverExclusivityLock != null;
    }

    private void startLockingServices(Properties installedProps) {
        // Register the manager, init the persistence manager with its handle, then start it; the
        // persistence manager needs the handle before the manager starts.
        LockPersistenceManager lpm= new AnthillCachedLockPersistenceManager();
        AnthillLockManager lockManager = new AnthillLockManager(lpm);
        LockManagerService.registerLockManager(lockManager);
        lpm.init(lockManager.getHandle());
        lockManager.start();

        // A missing, zero or negative value falls back to the processor count, so on an 8-core
        // host 8 threads are used; a non-numeric value throws and aborts startup.
        int threadCount =
            Integer.parseInt(installedProps.getProperty("install.server.lockThreadCount", "0"));
        if (threadCount <= 0) {
            threadCount = Runtime.getRuntime().availableProcessors();
        }

        AgentLockManagerWrapperServer agentLockManager =
            new AgentLockManagerWrapperServer(threadCount);

        agentLockManager.init();

        LockManagerService.registerAgentLockManager(agentLockManager);

        LockPersistenceManager runtimeLockPersistenceManager = new RuntimeLockPersistenceManager();
        // A second lock manager backed by runtime persistence serves only the resource lock
        // wrapper, separate from the cached one registered above.
        AnthillLockManager anthillLockManager =
            new AnthillLockManager(runtimeLockPersistenceManager);
        runtimeLockPersistenceManager.init(anthillLockManager.getHandle());
        anthillLockManager.start();

        ResourceLockManager resourceLockManager = new ResourceLockManager(
            threadCount);
        ResourceLockManagerWrapper resourceLockManagerWrapper = 
                new ResourceLockManagerWrapper(resourceLockManager, anthillLockManager);
        // Registered before init, so LockManagerService already returns this wrapper while it
        // initializes.
        LockManagerService.registerResourceLockManager(resourceLockManagerWrapper);
        resourceLockManagerWrapper.init();

        // Codestation repository locking is started here and stopped again in stopLockingServices.
        CodestationRepositoryLockManagerFactory.getLockManager().start();
        CodestationRepositoryLockManagerFactory.getAutoReleasePool().start();
    }

    private void stopLockingServices() {
        // Each component is fetched from where startup registered it and skipped when null, so a
        // partial startup still shuts down what exists.
        AgentLockManagerWrapper agentLockManager = LockManagerService.getAgentLockManager();
        if (agentLockManager != null) {
            try {
                agentLockManager.shutdown();
            } catch (Throwable t) {
                log.error("Failure during Lock Manager shutdown", t);
            }
        }

        ResourceLockManagerWrapper resourceLockManager = LockManagerService.getResourceLockManager();
        if (resourceLockManager != null) {
            try {
                resourceLockManager.shutdown();
            } catch (Throwable t) {
                log.error("Failure during Lock Manager shutdown", t);
            }
        }

        BasicLockManager codestationLockManager =
            CodestationRepositoryLockManagerFactory.getLockManager();
        if (codestationLockManager != null) {
            try {
                codestationLockManager.shutdown();
            } catch (Throwable t) {
                log.error("Failure during Codestation Repository Lock Manager shutdown", t);
            }
        }

        AutoReleaseLockPool codestationReleasePool =
            CodestationRepositoryLockManagerFactory.getAutoReleasePool();

        if (codestationReleasePool != null) {
            try {
                codestationReleasePool.shutdown();
            } catch (Throwable t) {
                log.error("Failure during Codestation Repository Lock Manager Auto Release Pool shutdown",
                                t);
            }
        }
    }

    private Properties loadInstalledProperties()
            throws IOException, GeneralSecurityException {
        Properties result = new Properties();

        // Found through the class loader, so the file used is the first installed.properties on
        // the classpath; its absence aborts startup.
        URL url =
            getClass().getClassLoader().getResource("installed.properties");
        if (url == null) {
            throw new IOException("installed.properties not found");
        }
        File file = urlToFile(url).getAbsoluteFile();
        System.out.println("Loading " + file);

        BufferedInputStream in = IO.openInput(file);
        try {
            result.load(in);
        } finally {
            in.close();
        }
        
        boolean updateFile = false;
        
        // Keys whose values must not stay in plain text; any that are present and not yet
        // encrypted are encrypted, and the file is rewritten.
        String[] secured = new String[] {
                "install.db.password",
                "install.keystore.password",
                "install.keystore.key.password"
        };
        
        for (String key : secured) {
            String val = result.getProperty(key);
            // Values already encrypted are left as they are, so encryption happens once and later
            // starts leave the file untouched.
            if (val != null && !CryptStringUtil.isEncrypted(val)) {
                val = CryptStringUtil.encrypt(val);
                result.setProperty(key, val);
                updateFile = true;
            }
        }
        
        if (updateFile) {
            // Generate a temp file for the update so we do not clobber the original
            File tempFile = new File(file.getPath() + "." + UUID.randomUUID() + ".tmp");
    
            BufferedOutputStream out = IO.openOutputSync(tempFile);
            try {
                // Properties.store writes no comment and does not keep the original layout or
                // comments of the file.
                result.store(out, null);
            }
            finally {
                out.close();
            }
    
            IO.move(tempFile, file);
        }

        // Set all of these properties as system properties
        for (Map.Entry e : result.entrySet()) {
            String key = e.getKey().toString();
            String val = e.getValue().toString();

            System.setProperty(key, val);
        }

        return result;
    }
    
    private File urlToFile(URL url) {
        File result;
        try {
            // toURI decodes escapes, so file:/opt/my%20ahp/x becomes /opt/my ahp/x; the getPath
            // fallback keeps the %20 as written.
            result = new File(url.toURI());
        } catch (URISyntaxException e) {
            result = new File(url.getPath());
        }
        return result;
    }
}
