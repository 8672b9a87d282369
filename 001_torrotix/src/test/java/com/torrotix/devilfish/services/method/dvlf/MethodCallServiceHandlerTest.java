/*
 * Drives MethodCallServiceHandler directly on in-memory streams, with no server. The request holds
 * the EXECUTE name written with writeUTF, followed by a serialized MethodCall of open. The output
 * stream fails once the handler writes more than 64 bytes. Target.open returns a stream whose
 * close sets a static flag. The test expects the handler to pass the IOException on and to have
 * closed the returned stream first.
 */
package com.torrotix.devilfish.services.method.dvlf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallService;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class MethodCallServiceHandlerTest {

    /**
     * Static so the anonymous stream created inside Target can set it. It is reset before the run,
     * so an earlier value cannot make the test pass.
     */
    static boolean closed = false;

    public static class Target {
        public InputStream open() {
            return new ByteArrayInputStream(new byte[] {1, 2, 3}) {
                @Override
                public void close() {
                    closed = true;
                }
            };
        }
    }

    static class Selector implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;

        public Object getTargetObject() {
            return new Target();
        }
    }

    @Test
    public void returnedStreamIsClosedWhenTheClientIsGone() throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        new DataOutputStream(request).writeUTF(MethodCallService.EXECUTE);
        NetworkUtils.writeObject(new MethodCall("open", new Class[0], new Object[0],
            new Selector()), request);
        // OK for the method name goes through; the answer to the call fails
        OutputStream out = new OutputStream() {
            private int written = 0;

            @Override
            public void write(int b) throws IOException {
                // The first 64 bytes succeed, which leaves room for the acknowledgement of the
                // method name. Every write after that throws, as a dropped connection would.
                if (++written > 64) {
                    throw new IOException("connection reset");
                }
            }
        };

        closed = false;
        try {
            new MethodCallServiceHandler(new MethodCallService()).handleConnection(
                new ByteArrayInputStream(request.toByteArray()), out, null);
            fail("the write should fail");
        }
        catch (IOException e) {
            assertTrue(closed);
        }
    }
}
