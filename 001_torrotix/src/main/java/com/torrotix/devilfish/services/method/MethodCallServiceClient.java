package com.torrotix.devilfish.services.method;

import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends MethodCalls to the MethodCallService at an endpoint, one connection per call.
 */
public class MethodCallServiceClient implements MethodCallSender {

    private final ServiceEndpoint endpoint;

    public MethodCallServiceClient(ServiceEndpoint endpoint) {
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        this.endpoint = endpoint;
    }

    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Runs the call at the endpoint.
     *
     * @return the outcome of the call; its replay() gives the value or throws what the method
     * threw. An InputStream the method returned is read from the connection; closing it closes
     * the connection
     * @throws InternalServiceException when the service refused the call, with the status in the
     * message
     */
    public MethodCallResult executeMethodCall(MethodCall methodCall)
    throws IOException, InternalServiceException, ClassNotFoundException {
        Socket socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
        boolean streamed = false;
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            InputStream in = new BufferedInputStream(new SocketClosingInputStream(socket));

            NetworkUtils.writeServiceName(MethodCallService.SERVICE_NAME, out, in);
            NetworkUtils.writeServiceMethodName(MethodCallService.EXECUTE, out, in);
            NetworkUtils.writeObject(methodCall, out);

            StatusCode status = NetworkUtils.readStatus(in);
            Object answer = NetworkUtils.readObject(in);
            if (StatusCode.OK.equals(status)) {
                if (((MethodCallResult) answer).getValue() == MethodCallResult.SingletonResult.STREAM) {
                    streamed = true;
                    return MethodCallResult.forValue(in);
                }
                return (MethodCallResult) answer;
            }
            if (answer instanceof InternalServiceException) {
                throw (InternalServiceException) answer;
            }
            throw new InternalServiceException("Unrecognized status code from service: " + status);
        }
        finally {
            if (!streamed) {
                socket.close();
            }
        }
    }
}
