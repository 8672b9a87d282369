package com.torrotix.devilfish.services.method.dvlf;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.MethodCallService;
import com.torrotix.devilfish.services.method.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Protocol of the method call service, after the service name:
 * the client sends the method name EXECUTE, answered OK or SERVICE_METHOD_NOT_FOUND; then the
 * MethodCall. The answer is OK and the MethodCallResult; or SERVICE_METHOD_NOT_FOUND when the
 * target has no such method, or INTERNAL_ERROR when the call could not be read, each followed by
 * an InternalServiceException. When the method returned an InputStream, the result's value is
 * SingletonResult.STREAM and the stream's content follows up to the end of the connection.
 */
public class MethodCallServiceHandler implements Handler {

    private static final Logger log = Logger.getLogger(MethodCallServiceHandler.class);

    private final MethodCallService service;

    public MethodCallServiceHandler(MethodCallService service) {
        this.service = service;
    }

    public void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress)
    throws IOException, ClassNotFoundException {
        String methodName = NetworkUtils.readServiceMethodName(in);
        if (!MethodCallService.EXECUTE.equals(methodName)) {
            NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
            return;
        }
        NetworkUtils.writeStatus(StatusCode.OK, out);

        MethodCall methodCall;
        try {
            methodCall = (MethodCall) NetworkUtils.readObject(in);
        }
        catch (ClassNotFoundException e) {
            writeError(StatusCode.INTERNAL_ERROR, "Unable to read method call: " + e.getMessage(), out);
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Method call " + methodCall + " from " + remoteAddress);
        }

        MethodCallResult result;
        try {
            result = service.execute(methodCall);
        }
        catch (NoSuchMethodException e) {
            writeError(StatusCode.SERVICE_METHOD_NOT_FOUND, e.getMessage(), out);
            return;
        }

        InputStream stream = null;
        if (result.getValue() instanceof InputStream) {
            stream = (InputStream) result.getValue();
            result = MethodCallResult.forValue(MethodCallResult.SingletonResult.STREAM);
        }

        // the result is serialized before the status goes out, so that a result that cannot be
        // serialized is still answered
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            NetworkUtils.writeObject(result, buffer);
        }
        catch (IOException e) {
            log.error("Unable to serialize result of " + methodCall, e);
            buffer.reset();
            NetworkUtils.writeObject(MethodCallResult.forException(new RemoteException(
                "Unable to send the result of " + methodCall + ": " + e)), buffer);
        }
        try {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            buffer.writeTo(out);
            out.flush();
            if (stream != null) {
                IOUtils.copyLarge(stream, out);
                out.flush();
            }
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    private void writeError(StatusCode status, String message, OutputStream out)
    throws IOException {
        NetworkUtils.writeStatus(status, out);
        NetworkUtils.writeObject(new InternalServiceException(status + ": " + message), out);
    }
}
