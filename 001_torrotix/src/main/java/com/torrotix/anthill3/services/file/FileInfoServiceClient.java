/*
 * Serves file information on the client side by sending the work to the server instead of reading
 * local files. Streams are opened through a file service client built from the Anthill server
 * endpoint. Line counts, line ranges, lines of interest and the finished flag are each packed into
 * a MethodCall, which the Anthill client executes and then replays into a typed result. Each
 * MethodCall names a FileInfoServiceTargetObjectSelector, which resolves its target through
 * FileInfoService.getInstance() when asked. The service registry and client factory are looked up
 * lazily and cached per instance under the instance lock.
 */
package com.torrotix.anthill3.services.file;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.devilfish.services.file.dvlf.DvlfFileServiceClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Access to retreive information for showing in the user interface.
 *
 */
public class FileInfoServiceClient extends FileInfoService {
    
    /**
     * Holds no state of its own; every call to getTargetObject asks FileInfoService.getInstance()
     * again, so the target is whichever singleton is current where the selector runs.
     */
    static class FileInfoServiceTargetObjectSelector implements TargetObjectSelector {
        
        private static final long serialVersionUID = 1L;
        
        public FileInfoServiceTargetObjectSelector() {
            
        }

        @Override
        public Object getTargetObject() {
            Object result = FileInfoService.getInstance();
            
            return result;
        }
    }
    
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.file.FileInfoService#getFileInfoAsStream(com.torrotix.devilfish.services.file.FileInfo)
     */
    @Override
    public InputStream getFileInfoAsStream(FileInfo fileInfo)
            throws FileNotFoundException, IOException {
        // Read the file through the Anthill server endpoint.
        if (fileInfo == null) {
            // A null file is rejected as not found before any endpoint or client is created.
            throw new FileNotFoundException("file can not be null");
        }
        else {
            InputStream input = null;
            // The cast below assumes the factory returns a DvlfFileServiceClient for this
            // endpoint; any other client type fails with ClassCastException.
            DvlfServiceEndpoint endpoint = AnthillClient
                    .getInstance().getServerEndpoint();
            DvlfFileServiceClient client =
                (DvlfFileServiceClient)newFileServiceClient(endpoint);
            
            try {
                // The request is made with a File built from the canonical path, not from the
                // FileInfo object itself.
                input = client.getFile(new File(fileInfo.getCanonicalPath()));
            }
            catch (InternalServiceException e) {
                // The service failure becomes an IOException carrying only its message, so callers
                // see one of the declared checked exceptions.
                throw new IOException(e.getMessage());
            }
            return input;
        }
    }


    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.file.FileInfoService#isFileInfoLocallyAccessible(com.torrotix.devilfish.services.file.FileInfo)
     */
    @Override
    public boolean isFileInfoLocallyAccessible(FileInfo fileInfo) {
        // Always false, so callers must go through getFileInfoAsStream instead of opening the path
        // themselves.
        return false;
    }
    

    /**
     * Retrieves line count from a FileInfo.
     * @param fi The FileInfo retrieved from the artifact tree search
     * @return Long of the line count
     */
    @Override
    public Long getFileInfoLineCount(FileInfo fi) throws FileNotFoundException, IOException {
        // The parameter types are listed separately from the arguments, so the call still names
        // the exact signature when fi is null.
        Class types[] = new Class[] {FileInfo.class};
        Object args[] = new Object[] {fi};
        
        TargetObjectSelector tos = new FileInfoServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getFileInfoLineCount",
                                               types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            // The Anthill client executes the call, and replay produces the returned value, which
            // is then cast to the declared return type.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            
            return (Long)methodCallResult.replay();
        }
        catch (Throwable e) {
            // Any Throwable, including a failed cast, is wrapped in the unchecked
            // AnthillRuntimeException, so the declared FileNotFoundException and IOException are
            // never thrown from here.
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * Retrieves a set of lines from a FileInfo.
     * @param fi The FileInfo retrieved from the artifact tree search
     * @param firstLine The first line to get
     * @param lastLine The last line to get
     * @return String of the lines
     */
    @Override
    public String getFileInfoLines(FileInfo fi, Long firstLine, Long lastLine) throws FileNotFoundException, IOException {
        // The types and args arrays must stay in the same order as the parameters of
        // getFileInfoLines (file, first line, last line), or the call names a different signature.
        Class types[] = new Class[] {FileInfo.class, Long.class, Long.class};
        Object args[] = new Object[] {fi, firstLine, lastLine};
        
        TargetObjectSelector tos = new FileInfoServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getFileInfoLines",
                                               types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            
            return (String)methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#getFileInfoPostProcessingLinesOfInterest(com.torrotix.devilfish.services.file.FileInfo)
     */
    @Override
    public List<Integer> getFileInfoPostProcessingLinesOfInterest(FileInfo fileInfo)
            throws FileNotFoundException, IOException {
        
        Class types[] = new Class[] {FileInfo.class};
        Object args[] = new Object[] {fileInfo};
        
        TargetObjectSelector tos = new FileInfoServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getFileInfoPostProcessingLinesOfInterest",
                                               types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            
            // The cast checks only that the result is a List; its elements are not checked here,
            // so a wrong element type fails later where an element is read.
            return (List<Integer>)methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#isLogFileFinished(com.torrotix.devilfish.services.file.FileInfo)
     */
    @Override
    public Boolean isLogFileFinished(FileInfo fi) throws FileNotFoundException, IOException {
        Class types[] = new Class[] {FileInfo.class};
        Object args[] = new Object[] {fi};
        
        TargetObjectSelector tos = new FileInfoServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("isLogFileFinished",
                                               types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            
            // The result is returned as a Boolean object, so a null result passes through
            // unchanged.
            return (Boolean)methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /////////////////////////////////////////////////
    //Protected
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        // The factory is resolved on first use, so a factory set earlier through the setter takes
        // priority over the registry lookup.
        FileServiceClientFactory factory = getFileServiceClientFactory();
        
        return factory.newFileServiceClient(endpoint);
    }
    
    /**
     * Falls back to the ServiceRegistry singleton only when no registry has been set;
     * synchronization keeps concurrent first calls from racing on the field.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (this.serviceRegistry == null) {
            this.serviceRegistry = ServiceRegistry.getInstance();
        }
        
        return this.serviceRegistry;
    }
    
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        if (this.fileServiceClientFactory == null) {
            // If a registry is set before the first factory lookup, that registry is used; once
            // the factory is cached, later registry changes do not affect it.
            ServiceRegistry registry = getServiceRegistry();
            String name = "FileServiceClientFactory";
            
            // A null result from the registry is not cached, so the lookup runs again on the next
            // call.
            this.fileServiceClientFactory = (FileServiceClientFactory)registry.getService(name);
        }
        
        return this.fileServiceClientFactory;
    }

    /**
     * Replacing the factory affects clients created afterwards; clients already returned keep the
     * factory that made them.
     */
    protected synchronized void setFileServiceClientFactory(FileServiceClientFactory fileServiceClientFactory) {
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
}
