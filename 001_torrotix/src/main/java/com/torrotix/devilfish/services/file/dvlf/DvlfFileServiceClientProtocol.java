/*
 * One socket is opened per transfer, to the endpoint given to setEndpoint, which must be called
 * first. Both transfers write the service name, the method name and the remote File. getFile then
 * reads the status and hands the rest of the connection to the caller as the content. putFile
 * instead sends a length-prefixed body and reads the status afterwards. checkReply turns a non-OK
 * status into the handler's InternalServiceException.
 */
package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.services.file.FileService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * Reads and writes files of the FileService at a devilfish endpoint, as streams. See
 * FileServiceHandler for the protocol.
 */
public class DvlfFileServiceClientProtocol {

    private ServiceEndpoint endpoint;

    public DvlfFileServiceClientProtocol() {
    }

    public void setEndpoint(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @return the content of the remote file, read from the connection; closing it closes the
     * connection
     */
    public InputStream getFile(File remoteFile)
    throws IOException, InternalServiceException {
        Socket socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
        // This becomes true only once the stream is handed over. Until then, the finally block
        // closes the socket on any failure; after that, the returned SocketInputStream owns the
        // socket.
        boolean done = false;
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            InputStream in = new BufferedInputStream(socket.getInputStream());
            NetworkUtils.writeServiceName(FileService.SERVICE_NAME, out, in);
            NetworkUtils.writeServiceMethodName(FileServiceHandler.GET_FILE, out, in);
            NetworkUtils.writeObject(remoteFile, out);
            checkReply(in);
            done = true;
            // The content runs to the end of the connection, so the socket cannot be reused and is
            // closed only together with this stream.
            return new SocketInputStream(in, socket);
        }
        finally {
            if (!done) {
                socket.close();
            }
        }
    }

    /**
     * Writes the local file to the remote file.
     */
    public void putFile(File localFile, File remoteFile)
    throws IOException, InternalServiceException {
        Socket socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            InputStream in = new BufferedInputStream(socket.getInputStream());
            NetworkUtils.writeServiceName(FileService.SERVICE_NAME, out, in);
            NetworkUtils.writeServiceMethodName(FileServiceHandler.PUT_FILE, out, in);
            NetworkUtils.writeObject(remoteFile, out);

            DataOutputStream dout = new DataOutputStream(out);
            // The handler copies exactly this many bytes before it answers, so this length marks
            // where the content ends on the connection.
            dout.writeLong(localFile.length());
            InputStream fin = new FileInputStream(localFile);
            try {
                long copied = IOUtils.copyLarge(fin, dout, 0, localFile.length());
                if (copied != localFile.length()) {
                    throw new IOException("File changed while sent: " + localFile);
                }
            }
            finally {
                fin.close();
            }
            // The buffered content must be flushed before waiting for the reply, or the last bytes
            // could stay in the buffer while both sides wait.
            dout.flush();
            checkReply(in);
        }
        finally {
            socket.close();
        }
    }

    private void checkReply(InputStream in)
    throws IOException, InternalServiceException {
        StatusCode status = NetworkUtils.readStatus(in);
        if (!StatusCode.OK.equals(status)) {
            Object error;
            try {
                error = NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new InternalServiceException(e);
            }
            // After INTERNAL_ERROR the handler sends an InternalServiceException, which is
            // rethrown as is. Any other object only puts the status into the message.
            if (error instanceof InternalServiceException) {
                throw (InternalServiceException) error;
            }
            throw new InternalServiceException("Unrecognized status code from service: " + status);
        }
    }

    private static class SocketInputStream extends java.io.FilterInputStream {

        private final Socket socket;

        SocketInputStream(InputStream in, Socket socket) {
            super(in);
            this.socket = socket;
        }

        @Override
        public void close()
        throws IOException {
            try {
                // The finally block closes the socket even when closing the buffered stream
                // throws.
                super.close();
            }
            finally {
                socket.close();
            }
        }
    }
}
