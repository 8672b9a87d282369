/*
 * Each endpoint gets a ServiceMethodCaller aimed at FileService.SERVICE_NAME, built from a sender
 * that the injected factory makes. The endpoint's type then picks the client class: a
 * DvlfServiceEndpoint is also handed to the client, so that it can open its own stream
 * connections.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.file.dvlf.DvlfFileServiceClient;
import com.torrotix.devilfish.services.method.MethodCallSenderFactory;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

/**
 * Makes clients of the FileService at an endpoint: a DvlfFileServiceClient, which can also read
 * files as streams, for a DvlfServiceEndpoint. Registered under "FileServiceClientFactory".
 */
public class FileServiceClientFactory implements Service {

    public static final String SERVICE_NAME = "FileServiceClientFactory";

    private final MethodCallSenderFactory senderFactory;

    public FileServiceClientFactory(MethodCallSenderFactory senderFactory) {
        this.senderFactory = senderFactory;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        ServiceMethodCaller caller = new ServiceMethodCaller(
            senderFactory.newMethodCallSender(endpoint), FileService.SERVICE_NAME);
        // The declared return type stays FileServiceClient, so a caller that wants getFile must
        // test for DvlfFileServiceClient and cast to it. Any other endpoint type gets only the
        // method calls.
        if (endpoint instanceof DvlfServiceEndpoint) {
            return new DvlfFileServiceClient(caller, (DvlfServiceEndpoint) endpoint);
        }
        return new FileServiceClient(caller);
    }
}
