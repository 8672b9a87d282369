/*
 * Starts a real AcceptDevilfishServer on a loopback port before each test, with a registry holding
 * only a MethodCallService, and shuts it down after. Each test sends a MethodCall through a new
 * MethodCallServiceClient. The MethodCall names the method, its parameter types, the arguments and
 * a Selector that resolves to the static TARGET, so the test can see the server-side effect on
 * TARGET directly. Results come back as a MethodCallResult, whose replay returns the value or
 * rethrows the exception. Calls refused before the method runs surface as
 * InternalServiceException, with the StatusCode text in the message.
 */
package com.torrotix.devilfish.services.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.dvlf.AcceptDevilfishServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import javax.net.ServerSocketFactory;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang.mutable.MutableInt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MethodCallServiceTest {

    /** The object calls run on; it lives in the server's registry side of this JVM. */
    public static class Target {
        /**
         * TARGET is static and shared by every test, so this counter carries over between tests.
         * The call test therefore compares against the value read just before its call.
         */
        private int calls = 0;

        public int add(int a, int b) {
            calls++;
            return a + b;
        }

        public void fail(String message) throws IOException {
            throw new IOException(message);
        }

        public Object echo(Object value) {
            return value;
        }

        public void failWithLibraryCause() throws IOException {
            throw new IOException("boom", new SerializationException("cause"));
        }
    }

    /**
     * The Selector has no fields and returns this single instance, so every call lands on the same
     * object that the test inspects.
     */
    static final Target TARGET = new Target();

    static class Selector implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;

        public Object getTargetObject() {
            return TARGET;
        }
    }

    private AcceptDevilfishServer server;

    private int port;

    @Before
    public void startServer() throws Exception {
        // Binding to port 0 makes the OS pick a free port. Closing the probe releases that number
        // so the server can bind it next.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();

        ServiceRegistry registry = new ServiceRegistry();
        registry.addService(new MethodCallService());
        server = new AcceptDevilfishServer(ServerSocketFactory.getDefault(),
            InetAddress.getLoopbackAddress(), port, registry);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Waiting for the shutdown to finish means no server from one test is still running when
        // the next test starts its own.
        server.shutdown();
        server.waitForShutdown();
    }

    /**
     * A fresh client each time, aimed at the loopback address and the port chosen in startServer.
     */
    private MethodCallServiceClient client() {
        return new MethodCallServiceClient(new DvlfServiceEndpoint("tcp",
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
    }

    @Test
    public void callRunsOnServerTargetAndReturnsValue() throws Throwable {
        int before = TARGET.calls;
        MethodCallResult result = client().executeMethodCall(new MethodCall("add",
            new Class[] {int.class, int.class}, new Object[] {2, 3}, new Selector()));

        // 2 + 3 is computed on the server and replayed as 5, which the assertion compares in boxed
        // form.
        assertEquals(5, result.replay());
        // Exactly one more invocation of add shows the call reached this in-process object once.
        assertEquals(before + 1, TARGET.calls);
    }

    @Test
    public void exceptionThrownByMethodIsReplayed() throws Exception {
        MethodCallResult result = client().executeMethodCall(new MethodCall("fail",
            new Class[] {String.class}, new Object[] {"boom"}, new Selector()));
        try {
            // replay rethrows the IOException raised by Target.fail, with its message "boom" kept.
            result.replay();
            fail("replay should throw");
        }
        catch (Throwable t) {
            assertTrue(t instanceof IOException);
            assertEquals("boom", t.getMessage());
        }
    }

    @Test
    public void messagesOfJdkAndProjectClassesAndExceptionsAreRead() throws Throwable {
        // Round-trips three kinds of value: a JDK class (Calendar), a project enum, and an
        // exception whose cause is a commons-lang3 class.
        Calendar calendar = Calendar.getInstance();
        assertEquals(calendar, client().executeMethodCall(new MethodCall("echo",
            new Class[] {Object.class}, new Object[] {calendar}, new Selector())).replay());
        assertEquals(JobStatusEnum.FAILED, client().executeMethodCall(new MethodCall("echo",
            new Class[] {Object.class}, new Object[] {JobStatusEnum.FAILED}, new Selector())).replay());
        // getException hands back the thrown exception without throwing it, so its cause can be
        // inspected.
        Throwable thrown = client().executeMethodCall(new MethodCall("failWithLibraryCause",
            new Class[0], new Object[0], new Selector())).getException();
        assertTrue(thrown.getCause() instanceof SerializationException);
    }

    @Test
    public void argumentOfClassThatMessagesDoNotCarryIsNotRead() throws Exception {
        try {
            // MutableInt comes from the older commons-lang package. The test expects the argument
            // to be refused before echo runs, with INTERNAL_ERROR in the message.
            client().executeMethodCall(new MethodCall("echo", new Class[] {Object.class},
                new Object[] {new MutableInt(7)}, new Selector()));
            fail("call should be refused");
        }
        catch (InternalServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(StatusCode.INTERNAL_ERROR.toString()));
        }
    }

    @Test
    public void unknownMethodGivesMethodNotFoundStatus() throws Exception {
        try {
            // No method named noSuchMethod exists on Target, so SERVICE_METHOD_NOT_FOUND is
            // expected.
            client().executeMethodCall(new MethodCall("noSuchMethod", new Class[0], new Object[0],
                new Selector()));
            fail("call should be refused");
        }
        catch (InternalServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(StatusCode.SERVICE_METHOD_NOT_FOUND.toString()));
        }
    }

    @Test
    public void unknownServiceGivesServiceNotFoundStatus() throws Exception {
        // A raw socket bypasses the client so an unregistered service name can be sent. Both
        // streams are passed so writeServiceName can read the server's refusal.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            OutputStream out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            NetworkUtils.writeServiceName("NoSuchService", out, in);
            fail("service should be refused");
        }
        catch (InternalServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(StatusCode.SERVICE_NOT_FOUND.toString()));
        }
        finally {
            socket.close();
        }
    }
}
