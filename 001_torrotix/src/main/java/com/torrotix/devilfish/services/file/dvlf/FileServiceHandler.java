/*
 * Handles one request per connection, once the service name has been read. The method name is read
 * and answered with a status, then doGetFile or doPutFile reads the File and any content and
 * writes a second status. A file that cannot be opened is reported back as INTERNAL_ERROR with an
 * InternalServiceException, which keeps the connection in step with the client.
 */
package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.file.FileService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

import org.apache.commons.io.IOUtils;

/**
 * Streams files of the FileService. After the service name:
 * GET_FILE: the client sends the File; the answer is OK followed by the content up to the end of
 * the connection, or INTERNAL_ERROR and an InternalServiceException.
 * PUT_FILE: the client sends the File, the length of the content as a long, and the content; the
 * answer is OK, or INTERNAL_ERROR and an InternalServiceException.
 */
public class FileServiceHandler implements Handler {

    public static final String GET_FILE = "GET_FILE";

    public static final String PUT_FILE = "PUT_FILE";

    private final FileService service;

    public FileServiceHandler(FileService service) {
        this.service = service;
    }

    public void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress)
    throws IOException, ClassNotFoundException {
        String methodName = NetworkUtils.readServiceMethodName(in);
        if (GET_FILE.equals(methodName)) {
            // This first OK only accepts the method name. The status that the client's checkReply
            // reads comes after the File.
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doGetFile(in, out);
        }
        else if (PUT_FILE.equals(methodName)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doPutFile(in, out);
        }
        else {
            // For an unknown method, no File is read and no second status is written.
            NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
        }
    }

    private void doGetFile(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        File file = (File) NetworkUtils.readObject(in);
        InputStream fin;
        try {
            fin = service.getFileInputStream(file);
        }
        catch (IOException e) {
            writeError("Unable to read " + file + ": " + e.getMessage(), out);
            return;
        }
        try {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            // Only the end of the connection marks the end of the content, so nothing may be
            // written after it.
            IOUtils.copyLarge(fin, out);
            out.flush();
        }
        finally {
            fin.close();
        }
    }

    private void doPutFile(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        File file = (File) NetworkUtils.readObject(in);
        long length = new DataInputStream(in).readLong();
        OutputStream fout;
        try {
            fout = service.getFileOutputStream(file);
        }
        catch (IOException e) {
            // The client writes the whole body before it reads the answer, so those bytes are
            // skipped to reach the end of the request before the error goes out.
            IOUtils.skipFully(in, length);
            writeError("Unable to write " + file + ": " + e.getMessage(), out);
            return;
        }
        try {
            // At most length bytes are copied, so nothing after the body is read. Fewer bytes mean
            // the connection ended early.
            long copied = IOUtils.copyLarge(in, fout, 0, length);
            if (copied != length) {
                throw new IOException("Connection ended after " + copied + " of " + length + " bytes");
            }
        }
        finally {
            fout.close();
        }
        // OK is written only after the file is closed, so the client hears of success once the
        // content is in place.
        NetworkUtils.writeStatus(StatusCode.OK, out);
    }

    private void writeError(String message, OutputStream out)
    throws IOException {
        NetworkUtils.writeStatus(StatusCode.INTERNAL_ERROR, out);
        NetworkUtils.writeObject(new InternalServiceException(message), out);
    }
}
