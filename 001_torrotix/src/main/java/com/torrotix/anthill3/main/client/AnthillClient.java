/*
 * Connects a client process to an Anthill server over the devilfish transport and keeps the
 * connected client per thread. The static block runs once, when the class loads. It registers the
 * socket, file and codestation index services only where none is registered yet, then loads the
 * client Spring beans. Each connect method builds a client on a tcp endpoint and authenticates it
 * through the remote unit of work service client. It then unbinds any client already bound to the
 * calling thread and binds the new one. Code on that thread reaches the server through
 * getInstance, through unit of work clients and through method calls that carry the session token.
 */
package com.torrotix.anthill3.main.client;

import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.remoting.client.UnitOfWorkClient;
import com.torrotix.anthill3.persistence.remoting.common.SessionToken;
import com.torrotix.anthill3.persistence.remoting.common.UnitOfWorkMethodCall;
import com.torrotix.anthill3.persistence.remoting.devilfish.RemoteUnitOfWorkServiceClient;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.anthill3.services.csindex.RemoteCodestationIndexService;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.commons.service.ClassServicesConfigurationLoader;
import com.torrotix.commons.service.ClassServicesConfigurationLoaderImplXml;
import com.torrotix.commons.util.ssl.ClientAuthMode;
import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.MethodCallSender;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.MethodCallServiceClient;
import com.torrotix.devilfish.services.socket.SocketService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

public class AnthillClient implements Serializable {

    private static final Logger log = Logger.getLogger(AnthillClient.class);

    /**
     * Holds the client bound to each thread. A thread that never called bind or connect gets null
     * from getInstance, and binding on one thread leaves every other thread unaffected.
     */
    protected final static ThreadLocal<AnthillClient> currentClient
            = new ThreadLocal<AnthillClient>();
    
    /**
     * Names the key store system property. When it is set, the socket service below uses an SSL
     * socket factory instead of the plain default one.
     */
    public static final String ANTHILL_CLIENT_SSL_KEYSTORE = "anthill3.client.ssl.keystore";
    public static final String ANTHILL_CLIENT_SSL_KEYSTORE_PWD = "anthill3.client.ssl.keystore.pwd";
    public static final String ANTHILL_CLIENT_SSL_MUTUAL_AUTH = "anthill3.client.ssl.mutual.auth";

    static {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        com.torrotix.commons.service.ServiceRegistry commonsServiceRegistry = com.torrotix.commons.service.ServiceRegistry.getInstance();

        // Creates a remote codestation index only if none is registered. An IOException while
        // creating it is logged, and class loading goes on without the service.
        if (commonsServiceRegistry.getInstance(CodestationIndexService.class) == null) {
            try {
                CodestationIndexService csindexService = new RemoteCodestationIndexService();
    
                commonsServiceRegistry.registerService(CodestationIndexService.class, csindexService);
            }
            catch (IOException e) {
                log.error(e, e);
            }
        }


        // Sockets are only set up when no SocketService exists yet, so an earlier registration
        // wins and the SSL system properties are then ignored.
        if (registry.getService("SocketService") == null) {
            String sslKeystore = System.getProperty(ANTHILL_CLIENT_SSL_KEYSTORE);
            String sslKeystorePwd = System.getProperty(ANTHILL_CLIENT_SSL_KEYSTORE_PWD);
            // Boolean.valueOf gives false for an unset property, so mutual authentication is only
            // required when the property reads true, ignoring case.
            boolean sslMutualAuth = Boolean.valueOf(System.getProperty(ANTHILL_CLIENT_SSL_MUTUAL_AUTH));
            if (sslKeystore != null) { 
                // A key store given without a password property falls back to a fixed default
                // password.
                if (sslKeystorePwd == null) {
                    sslKeystorePwd = "changeit";
                }
            }

            SocketFactory socketFactory = SocketFactory.getDefault();
            if (sslKeystore != null) {
                SslSupport sslSupport = new SslSupport();
                sslSupport.setKeyStoreFile(new File(sslKeystore));
                sslSupport.setKeyStorePassword(sslKeystorePwd);
                // The one password opens both the key store and the key inside it.
                sslSupport.setKeyPassword(sslKeystorePwd);
                sslSupport.setCheckCertificates(true);
                sslSupport.setClientAuthMode(sslMutualAuth ? ClientAuthMode.REQUIRED : ClientAuthMode.NOT_DESIRED);
                
                try {
                    socketFactory = sslSupport.getSSLSocketFactory();
                }
                catch (GeneralSecurityException e) {
                    // Thrown from the static initializer, this surfaces as
                    // ExceptionInInitializerError and leaves the class unusable in this JVM, so a
                    // bad key store blocks every later connect.
                    throw new IllegalStateException("Error setting up SSL Socket Factory to Anthill Server: " + e.getMessage(), e);
                }
                catch (IOException e) {
                    throw new IllegalStateException("Error setting up SSL Socket Factory to Anthill Server: " + e.getMessage(), e);
                }
            }
            
            registry.addService(new SocketService(socketFactory));
        }

        // Files on the server (artifacts, logs) are read through its devilfish FileService.
        if (registry.getService(FileServiceClientFactory.SERVICE_NAME) == null) {
            registry.addService(new FileServiceClientFactory(new MethodCallSenderFactory() {
                public MethodCallSender newMethodCallSender(ServiceEndpoint endpoint) {
                    return new MethodCallServiceClient(endpoint);
                }
            }));
        }
        
        // Sets the ClassServicesConfigurationLoader system property to the class name of the XML
        // implementation; the extra resource it reads is set after client.xml is loaded.
        System.setProperty(ClassServicesConfigurationLoader.class.getName(), ClassServicesConfigurationLoaderImplXml.class.getName());

        // The services of this process are the ...Client implementations of client.xml and
        // client-services.xml, which call the server.
        new XmlBeanDefinitionReader((BeanDefinitionRegistry) SpringSupport.getInstance().getBaseBeanFactory())
                .loadBeanDefinitions(new ClassPathResource("client.xml"));
        // Adds client-services.xml as the extra resource, after client.xml has gone into the base
        // bean factory.
        System.setProperty(ClassServicesConfigurationLoaderImplXml.MORE_RESOURCE_PROPERTY, "client-services.xml");
    }

    /**
     * Authenticates before touching the thread binding, so a failed login throws
     * AuthorizationException and leaves any previously bound client in place.
     */
    public static AnthillClient connect(
            String host,
            int port,
            String username,
            String password) throws AuthorizationException {
        AnthillClient newAnthillClient = new AnthillClient(new InetSocketAddress(host, port));
        newAnthillClient.authenticate(username, password);
        AnthillClient oldAnthillClient = getInstance();
        if (oldAnthillClient != null) {
            oldAnthillClient.unbind();
        }
        newAnthillClient.bind();
        return newAnthillClient;
    }

    /**
     * Runs the same sequence as the password form, but logs in with an auth token instead.
     */
    public static AnthillClient connect(
            String host,
            int port,
            String authToken) throws AuthorizationException {
        AnthillClient newAnthillClient = new AnthillClient(
                new InetSocketAddress(host, port));
        newAnthillClient.authenticate(authToken);
        AnthillClient oldAnthillClient = getInstance();
        if (oldAnthillClient != null) {
            oldAnthillClient.unbind();
        }
        newAnthillClient.bind();

        return newAnthillClient;
    }

    /**
     * Connect to Anthill as determined by environment variables AH_REMOTE_HOST, AH_REMOTE_PORT, and AH_AUTH_TOKEN.
     * All three are required.
     *
     * @return Anthill Client connected to Anthill
     */
    public static AnthillClient connect() throws AuthorizationException {
        // If AH_REMOTE_PORT is unset or not a number, Integer.valueOf throws NumberFormatException
        // before any client is created.
        String host = System.getenv("AH_REMOTE_HOST");
        int port = Integer.valueOf(System.getenv("AH_REMOTE_PORT"));
        String authToken = System.getenv("AH_AUTH_TOKEN");
        AnthillClient newAnthillClient = new AnthillClient(new InetSocketAddress(host, port));
        newAnthillClient.authenticate(authToken);
        AnthillClient oldAnthillClient = getInstance();
        if (oldAnthillClient != null) {
            oldAnthillClient.unbind();
        }
        newAnthillClient.bind();
        return newAnthillClient;
    }

    /**
     * Logs in as a guest with no credentials; binding follows the same order as in the other
     * connect methods.
     */
    public static AnthillClient connectAsGuest(String host, int port)
            throws AuthorizationException {
        AnthillClient newAnthillClient = new AnthillClient(
                new InetSocketAddress(host, port));
        newAnthillClient.authenticateAsGuest();
        AnthillClient oldAnthillClient = getInstance();
        if (oldAnthillClient != null) {
            oldAnthillClient.unbind();
        }
        newAnthillClient.bind();

        return newAnthillClient;
    }

    /**
     * Returns the client bound to the calling thread, or null if there is none.
     */
    public static AnthillClient getInstance() {
        return currentClient.get();
    }

    /**
     * Reports only whether this thread has a bound client; it does not contact the server.
     */
    public static boolean isConnected() {
        return getInstance() != null;
    }

    private DvlfServiceEndpoint serverEndpoint = null;

    private MethodCallServiceClient methodCallClient = null;

    private RemoteUnitOfWorkServiceClient uowClient;

    /**
     * The method call client and the unit of work client share this one tcp endpoint. The client
     * is neither authenticated nor bound until a connect method does both.
     */
    protected AnthillClient(InetSocketAddress address) {
        this.serverEndpoint = new DvlfServiceEndpoint("tcp", address);
        this.methodCallClient = new MethodCallServiceClient(serverEndpoint);

        uowClient = new RemoteUnitOfWorkServiceClient(serverEndpoint);
    }

    /**
     * Wraps IOException and InternalServiceException in AuthorizationException, as the token and
     * guest forms below also do, so callers handle one exception type for any failed login.
     */
    protected void authenticate(String username, String password) throws AuthorizationException {
        try {
            getRemoteUnitOfWorkServiceClient().authenticate(username, password);
        }
        catch (IOException e) {
            throw new AuthorizationException(e);
        }
        catch (InternalServiceException e) {
            throw new AuthorizationException(e);
        }
    }

    protected void authenticate(String authToken) throws AuthorizationException {
        try {
            getRemoteUnitOfWorkServiceClient().authenticate(authToken);
        }
        catch (IOException e) {
            throw new AuthorizationException(e);
        }
        catch (InternalServiceException e) {
            throw new AuthorizationException(e);
        }
    }

    protected void authenticateAsGuest() throws AuthorizationException {
        try {
            getRemoteUnitOfWorkServiceClient().authenticateAsGuest();
        }
        catch (IOException e) {
            throw new AuthorizationException(e);
        }
        catch (InternalServiceException e) {
            throw new AuthorizationException(e);
        }
    }

    public RemoteUnitOfWorkServiceClient getRemoteUnitOfWorkServiceClient() {
        return uowClient;
    }

    /**
     * Each call returns a new UnitOfWorkClient over the same remote service client, so all of them
     * share its session.
     */
    public UnitOfWork createUnitOfWork() throws AuthorizationException {
        UnitOfWorkClient uow = new UnitOfWorkClient(getRemoteUnitOfWorkServiceClient());
        return uow;
    }

    public MethodCallServiceClient getMethodCallServiceClient() {
        return methodCallClient;
    }

    /**
     * Wraps the call in a UnitOfWorkMethodCall with the session token held by the unit of work
     * service client, then sends it through the method call client.
     */
    public MethodCallResult executeMethodCall(MethodCall methodCall) throws Exception {
        MethodCallResult result = getMethodCallServiceClient().executeMethodCall(
                new UnitOfWorkMethodCall(methodCall, getSessionToken()));
        return result;
    }

    /**
     * Sends the same wrapped call, through the same client, as executeMethodCall.
     */
    public MethodCallResult executeStreamMethodCall(MethodCall methodCall) throws Exception {
        MethodCallResult result = getMethodCallServiceClient().executeMethodCall(
                new UnitOfWorkMethodCall(methodCall, getSessionToken()));
        return result;
    }

    public DvlfServiceEndpoint getServerEndpoint() {
        return serverEndpoint;
    }

    /**
     * Overwrites whatever client the calling thread had, without unbinding it.
     */
    public void bind() {
        currentClient.set(this);
    }

    /**
     * Clears the slot only when it holds this client, so unbinding an older client cannot drop a
     * newer one bound by connect.
     */
    public void unbind() {
        if (equals(currentClient.get())) {
            currentClient.remove();
        }
    }
    
    /**
     * Unbinds before closing, so even if close throws, getInstance on this thread no longer
     * returns this client.
     */
    public void disconnect() throws AuthorizationException, IOException, InternalServiceException {
        this.unbind();
        this.getRemoteUnitOfWorkServiceClient().close();
    }
    
    /**
     * Package-private; returns the token kept by the unit of work service client, which
     * authentication sets up.
     */
    SessionToken getSessionToken() {
        return getRemoteUnitOfWorkServiceClient().getSessionToken();
    }
}
