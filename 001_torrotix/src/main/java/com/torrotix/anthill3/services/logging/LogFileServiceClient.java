package com.torrotix.anthill3.services.logging;

import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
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
 *  LogFileServiceClient
 *
 */
public class LogFileServiceClient
extends LogFileService {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final ServiceEndpointUtils utils = ServiceEndpointUtils.getInstance();

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private boolean aborted = false;
    
    /**
     * Socket of the retrieval in progress, or null. It is written only through the synchronized
     * setCurrentGetSocket, so abort() can close it from another thread.
     */
    private Socket currentGetSocket = null;
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public LogFileServiceClient() {
        super();
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.devilfish.server.Service#getServiceName()
     */
    @Override
    public String getServiceName() {
        return LogFileServiceConstants.SERVICE_NAME;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * @return Returns the endpoint to use for the data service
     */
    protected DvlfServiceEndpoint getEndpoint() {
        return AnthillClient.getInstance().getServerEndpoint();
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * @param aborted the aborted to set
     */
    protected void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @return the aborted
     */
    protected boolean isAborted() {
        return this.aborted;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Marks the client as aborted and closes the socket of a running retrieval, if any.
     */
    public synchronized void abort() {
        // The flag is set before the socket is looked at. A socket opened after this point is then
        // closed by setCurrentGetSocket and never stored.
        setAborted(true);
        
        // Closing the socket breaks a blocked read or write in getFileInputStream. A close failure
        // is ignored because the aim is only to stop the transfer.
        if (getCurrentGetSocket() != null) {
            try {
                getCurrentGetSocket().close();
            }
            catch (IOException ignored) {}
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Stores the socket of the running retrieval; a new socket is closed instead if already aborted.
     */
    private synchronized void setCurrentGetSocket(Socket socket) 
    throws IOException {
        // Handles an abort that lands between opening the connection and storing it: the new
        // socket is closed at once. A null is always stored, which clears the field.
        if (socket != null && isAborted()) {
            socket.close();
        } else {
            this.currentGetSocket = socket;
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @return the currentGetSocket
     */
    protected Socket getCurrentGetSocket() {
        return this.currentGetSocket;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.services.logging.LogFileService#getFileInputStream(java.lang.String)
     */
    @Override
    public InputStream getFileInputStream(String relativePath) 
    throws IOException, InternalServiceException {
        // Once aborted, every later call fails here. Only setAborted(false) clears the flag.
        if (this.isAborted()) {
            throw new IOException("Get Log File process has been aborted");
        }

        if (relativePath == null) {
            throw new NullPointerException("relative path to log file is null");
        }

        InputStream result = null;
        Socket socket = null;
        StatusCode status = null;
        // Starts true, so any exception before the status check passes closes the stream. It is
        // set false only on the OK path.
        boolean closeInputStream = true;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            // Registered before any request bytes are written, so an abort during the handshake or
            // the wait for a reply can close it.
            this.setCurrentGetSocket(socket);
            OutputStream out = socket.getOutputStream();
            out = new BufferedOutputStream(out);
            SocketClosingInputStream in = new SocketClosingInputStream(socket);
            result = new BufferedInputStream(in);

            // write handshake signals and service request data
            NetworkUtils.writeServiceName(this.getServiceName(), out, result);
            NetworkUtils.writeServiceMethodName(LogFileServiceConstants.FILE_GET_NAME, out, result);
            
            NetworkUtils.writeObject(relativePath, out);

            // send it all!
            out.flush();
            
            // Pause briefly, then shut down the output stream to mark the end of the request.
            try { Thread.sleep(500); } catch (Exception ignored) {}
            // Half-closing the output marks the end of the request while the input stays open for
            // the reply. Sockets that cannot half-close throw UnsupportedOperationException; for
            // them the request simply ends at the flush.
            try { socket.shutdownOutput(); } catch (UnsupportedOperationException ignored) {}

            // read the result
            status = NetworkUtils.readStatus(result);
            // OK returns the open stream. INTERNAL_ERROR rethrows the exception the service sent.
            // Any other status becomes an InternalServiceException.
            if (!status.equals(StatusCode.OK)) {
                // Any non-OK status is an error that will need to be propagated
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    // the next object in the stream is the exception raised by the service
                    InternalServiceException e = null;
                    try {
                        e = (InternalServiceException) NetworkUtils.readObject(result);
                    }
                    catch (ClassNotFoundException ce) {
                        // An exception class that cannot be loaded here is reported as an
                        // IllegalStateException, with the lookup failure as its cause.
                        throw (IllegalStateException) (new IllegalStateException()).initCause(ce);
                    }
                    throw e;
                }
                throw new InternalServiceException(
                    "Unrecognized status code from service: " + status);
            }

            // NOTE: drops out with open stream.  Caller responsible for closing stream
            closeInputStream = false;
        }
        finally {
            // On success the caller owns the returned stream and must close it. On every failure
            // path it is closed here.
            if (closeInputStream) {
                utils.closeInputStream(result);
            }
            // Always cleared, so a later abort() no longer touches a socket whose stream has
            // already been handed to the caller.
            this.setCurrentGetSocket(null);
        }

        return result;
    }
}
