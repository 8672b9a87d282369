/*
 * Serves log files over a network connection: it reads a method name and, for the single supported
 * "FILE_GET" method, reads a relative path, checks it with isWithinLogRoot, and streams the file
 * obtained from the wrapped LogFileServiceServer back to the caller. Each reply starts with a
 * StatusCode. The file request writes a second status after the one for the method lookup,
 * followed by either the raw file bytes or a serialized InternalServiceException. A UnitOfWork is
 * opened for the lookup only when the calling thread has none, and only that one is closed.
 */
package com.torrotix.anthill3.services.logging.dvlf;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.logging.LogFileServiceServer;
import com.torrotix.commons.io.StreamPumper;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

public class LogFileServiceServerHandler implements Handler {

    /*
     * The service that provides the log files.
     */
    private LogFileServiceServer myService = null;

    /*
     * Constructor
     *
     * @param myService The service to represent.
     */
    public LogFileServiceServerHandler(LogFileServiceServer myService) {
        this.myService = myService;
    }

    /**
     * Returns the value of service.
     * @return the service.
     */
    protected LogFileServiceServer getService() {
        return myService;
    }

    /**
     * public method fulfilling the Handler interface.
     * Reads the requested method name and dispatches to it.
     */
    public void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress) throws IOException, ClassNotFoundException {
        String msgType = NetworkUtils.readServiceMethodName(in);

        // The OK written here only confirms that the method name was recognised.
        // doGetFileInputStream writes its own status next, so the client reads two statuses for a
        // file request.
        if ("FILE_GET".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doGetFileInputStream(in, out);
        }
        else {
            StatusCode status = StatusCode.SERVICE_METHOD_NOT_FOUND;
            NetworkUtils.writeStatus(status, out);
        }
    }

    /**
     * Reads a relative path from the stream and sends the contents of that
     * log file back, or an error if it cannot be read.
     */
    protected void doGetFileInputStream(InputStream in, OutputStream out) throws IOException, ClassNotFoundException {
        UnitOfWork uow = null;
        // The path is read before the try block, so a failure while reading it propagates without
        // any error status being written.
        String relativePath = (String) NetworkUtils.readObject(in);
        try {
            if (!isWithinLogRoot(relativePath)) {
                // A rejected path is reported the same way as a missing file, through the
                // FileNotFoundException handler below.
                throw new FileNotFoundException(relativePath);
            }

            // The handler reuses an existing UnitOfWork if the thread already has one. The finally
            // block closes only a UnitOfWork created here.
            if (!UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
            }

            InputStream fin = getService().getFileInputStream(relativePath);
            try {
                StatusCode status = StatusCode.OK;
                // OK must reach the stream before the pumped bytes, because the client reads the
                // status first and then treats the rest as file content.
                NetworkUtils.writeStatus(status, out);

                StreamPumper.pump(fin, out);
            }
            finally {
                try {
                    fin.close();
                }
                catch (IOException e) {
                    // Nothing, the pump has finished
                }
            }
        }
        catch (FileNotFoundException e) {
            // Both error branches send INTERNAL_ERROR and then an exception object. Any other
            // IOException is not caught here and escapes after the UnitOfWork is closed.
            StatusCode status = StatusCode.INTERNAL_ERROR;
            NetworkUtils.writeStatus(status, out);
            InternalServiceException exception = null;
            exception = new InternalServiceException("Did not find file: " + relativePath);
            NetworkUtils.writeObject(exception, out);
            return;
        }
        catch (PersistenceException e) {
            StatusCode status = StatusCode.INTERNAL_ERROR;
            NetworkUtils.writeStatus(status, out);
            InternalServiceException exception = null;
            exception = new InternalServiceException("Persistence exception occurred retrieving the log file: " + relativePath);
            NetworkUtils.writeObject(exception, out);
            return;
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Returns true if the path is relative and does not climb above the
     * directory it is resolved against.
     */
    private static boolean isWithinLogRoot(String path) {
        // Absolute paths, paths with a leading slash or backslash, and paths with a drive letter
        // such as "C:x" are refused before any segment is counted.
        if (path == null || new File(path).isAbsolute() || path.startsWith("/")
                || path.startsWith("\\") || (path.length() > 1 && path.charAt(1) == ':')) {
            return false;
        }
        // The depth counts named segments, ignores empty and "." segments, and drops by one on
        // each "..". For "a/../b" the depth goes 1, 0, 1 and the path is accepted. For "../x" the
        // depth drops to -1 at once and the path is refused.
        int depth = 0;
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                if (--depth < 0) {
                    return false;
                }
            }
            else if (part.length() > 0 && !".".equals(part)) {
                depth++;
            }
        }
        return true;
    }
}
