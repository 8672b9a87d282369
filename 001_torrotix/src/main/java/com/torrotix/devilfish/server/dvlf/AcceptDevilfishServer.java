package com.torrotix.devilfish.server.dvlf;

import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * Accepts connections on a server socket and answers one request on each, on a pool thread.
 * The client names a service; the server answers SERVICE_NOT_FOUND when the registry has no
 * service of that name or the service has no handler, and OK otherwise, and then hands the
 * connection to the service's handler. The connection is closed when the handler returns.
 *
 * The handler of a service of class a.b.Foo is a.b.dvlf.FooHandler, or the handler named so for
 * the nearest superclass of Foo that has one; it is built with the service as its one argument.
 */
public class AcceptDevilfishServer extends DevilfishServer {

    private static final Logger log = Logger.getLogger(AcceptDevilfishServer.class);

    private static final int BACKLOG = 50;

    private final ServerSocketFactory serverSocketFactory;

    private final InetAddress bindAddress;

    private final int port;

    private final ServiceRegistry registry;

    private final CountDownLatch shutdownLatch = new CountDownLatch(1);

    private volatile ServerSocket serverSocket;

    private volatile ExecutorService executor;

    private volatile boolean stopping = false;

    /**
     * @param bindAddress the address to listen on; null for all addresses
     * @param port the port to listen on; 0 for any free port
     */
    public AcceptDevilfishServer(ServerSocketFactory serverSocketFactory, InetAddress bindAddress,
            int port, ServiceRegistry registry) {
        if (serverSocketFactory == null) {
            throw new NullPointerException("serverSocketFactory");
        }
        if (registry == null) {
            throw new NullPointerException("registry");
        }
        this.serverSocketFactory = serverSocketFactory;
        this.bindAddress = bindAddress;
        this.port = port;
        this.registry = registry;
    }

    @Override
    public synchronized void start()
    throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("Server already started");
        }
        serverSocket = serverSocketFactory.createServerSocket(port, BACKLOG, bindAddress);
        executor = Executors.newCachedThreadPool(new HandlerThreadFactory());

        Thread acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptConnections();
            }
        }, "DevilfishServer-accept-" + serverSocket.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        log.info("Devilfish server listening on " + serverSocket.getLocalSocketAddress());
    }

    @Override
    public void shutdown() {
        stopping = true;
        ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                log.warn("Error closing server socket", e);
            }
        }
        else {
            shutdownLatch.countDown();
        }
    }

    @Override
    public void waitForShutdown()
    throws InterruptedException {
        // A server that never started (or failed to bind its port) has nothing to wait for.
        if (serverSocket != null) {
            shutdownLatch.await();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void acceptConnections() {
        try {
            while (!stopping) {
                final Socket socket;
                try {
                    socket = serverSocket.accept();
                }
                catch (SocketException e) {
                    if (!stopping) {
                        log.error("Devilfish server stopped accepting connections", e);
                    }
                    break;
                }
                catch (IOException e) {
                    log.error("Error accepting connection", e);
                    continue;
                }
                executor.execute(new Runnable() {
                    public void run() {
                        handleSocket(socket);
                    }
                });
            }
        }
        finally {
            try {
                serverSocket.close();
            }
            catch (IOException e) {
                // already closing
            }
            executor.shutdown();
            shutdownLatch.countDown();
            log.info("Devilfish server stopped");
        }
    }

    /**
     * Answers the one request that the connection carries.
     */
    protected void handleSocket(Socket socket) {
        SocketAddress remoteAddress = socket.getRemoteSocketAddress();
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());

            String serviceName = NetworkUtils.readServiceName(in);
            Object service = registry.getService(serviceName);
            Handler handler = service instanceof Service ? createHandler((Service) service) : null;

            if (handler == null) {
                log.warn("Request from " + remoteAddress + " for unknown service " + serviceName);
                NetworkUtils.writeStatus(StatusCode.SERVICE_NOT_FOUND, out);
            }
            else {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                handler.handleConnection(in, out, remoteAddress);
            }
            out.flush();
        }
        catch (Throwable t) {
            log.error("Error handling request from " + remoteAddress, t);
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    /**
     * @return a new handler for the service, or null when it has none
     */
    protected Handler createHandler(Service service)
    throws Exception {
        for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
            Class<?> handlerClass = findHandlerClass(type);
            if (handlerClass != null) {
                for (Constructor<?> constructor : handlerClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 1 && params[0].isInstance(service)) {
                        return (Handler) constructor.newInstance(service);
                    }
                }
            }
        }
        return null;
    }

    private Class<?> findHandlerClass(Class<?> serviceClass) {
        String className = serviceClass.getName();
        int dot = className.lastIndexOf('.');
        String handlerName = className.substring(0, dot + 1) + "dvlf." + className.substring(dot + 1) + "Handler";
        try {
            Class<?> handlerClass = Class.forName(handlerName, true, serviceClass.getClassLoader());
            return Handler.class.isAssignableFrom(handlerClass) ? handlerClass : null;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    private static class HandlerThreadFactory implements ThreadFactory {

        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DevilfishServer-handler-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
