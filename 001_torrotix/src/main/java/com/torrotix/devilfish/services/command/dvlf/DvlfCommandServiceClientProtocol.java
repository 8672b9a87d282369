package com.torrotix.devilfish.services.command.dvlf;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandReceiptCallback;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandService;
import com.torrotix.devilfish.services.command.CommandServiceClient;
import com.torrotix.devilfish.services.method.MethodCallServiceClient;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

/**
 * Runs commands through the CommandService of a devilfish server, by method calls over its
 * socket. When the connection drops while waiting for the result, the wait is taken up again if
 * retrying dropped connections is on.
 */
public class DvlfCommandServiceClientProtocol {

    private static final Logger log = Logger.getLogger(DvlfCommandServiceClientProtocol.class);

    /** How long one wait for the result lasts before the next, in milliseconds. */
    private static final long POLL_TIME = 60000L;

    private ServiceEndpoint endpoint;

    private boolean retryDroppedConnections = true;

    public DvlfCommandServiceClientProtocol() {
    }

    public void setServiceEndpoint(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setRetryDroppedConnections(boolean retryDroppedConnections) {
        this.retryDroppedConnections = retryDroppedConnections;
    }

    /**
     * @param callback told the receipt once the command started; may be null
     */
    public CommandInfo executeAndWait(CommandRequest request, CommandReceiptCallback callback)
    throws IOException, InternalServiceException {
        CommandServiceClient client = new CommandServiceClient(new ServiceMethodCaller(
            new MethodCallServiceClient(endpoint), CommandService.SERVICE_NAME), POLL_TIME, 0);
        CommandReceipt receipt = client.execute(request);
        if (callback != null) {
            callback.receiptReceived(receipt);
        }
        while (true) {
            try {
                return client.recoverExecution(receipt);
            }
            catch (InterruptedIOException e) {
                throw e;
            }
            catch (IOException e) {
                if (!retryDroppedConnections) {
                    throw e;
                }
                log.warn("Connection to " + endpoint + " dropped while waiting for " + receipt
                    + "; waiting again", e);
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw (InterruptedIOException) new InterruptedIOException().initCause(ie);
                }
            }
        }
    }
}
