package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Client of the FileService of a devilfish server, which can also read its files as streams.
 */
public class DvlfFileServiceClient extends FileServiceClient {

    private final DvlfServiceEndpoint endpoint;

    public DvlfFileServiceClient(ServiceMethodCaller caller, DvlfServiceEndpoint endpoint) {
        super(caller);
        this.endpoint = endpoint;
    }

    /**
     * @return the content of the remote file; the caller closes it
     */
    public InputStream getFile(File file)
    throws IOException, InternalServiceException {
        DvlfFileServiceClientProtocol protocol = new DvlfFileServiceClientProtocol();
        protocol.setEndpoint(endpoint);
        return protocol.getFile(file);
    }
}
