/*
 * Forwards read-only queries about a build life's artifact sets from this process to the
 * CodestationRepositoryFileHelper instance on the server, by subclassing the helper and overriding
 * its methods. Each query packs a method name, an ordered array of parameter types and the
 * arguments into a MethodCall. It pairs that call with a
 * CodestationRepositoryFileHelperTargetObjectSelector, runs it through the AnthillClient singleton
 * and casts the replayed result. Failures become AnthillRuntimeException, except that
 * getBuildLifeArtifactSetFile unwraps a remote cause. Copying a set into a local directory
 * combines an inherited file listing with FileInfoService streams, while adding, deleting and
 * locking throw UnsupportedOperationException without contacting the server.
 */
package com.torrotix.codestation2.server;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.file.FileInfoService;
import com.torrotix.codestation2.common.manifest.ManifestProperties;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.archivers.ArchiveType;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.io.StreamPumper;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.RemoteException;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The client proxy for CodestationRepositoryFileHelper.
 */
public class CodestationRepositoryFileHelperClient extends CodestationRepositoryFileHelper {

    /**
     * Registered under the base helper's class name, so messages from this proxy land in the same
     * logger category as CodestationRepositoryFileHelper.
     */
    protected static final Logger log = Logger.getLogger(CodestationRepositoryFileHelper.class.getName());
    
    /**
     * The proxy keeps no fields of its own; every query builds a fresh MethodCall, so one instance
     * can serve any number of calls.
     */
    public CodestationRepositoryFileHelperClient() {
        super();
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#abort()
     */
    @Override
    public void abort() {
        // The proxy holds no in-progress operation to cancel, so abort returns at once and never
        // reaches the server.
        return;
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getPopulatedBuildLifeArtifactSetList(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife)
     */
    @Override
    public CodestationCompatableArtifactSet[] getPopulatedBuildLifeArtifactSetList(CodestationCompatableBuildLife life)
            throws Exception {
        // The type array must list the remote method's parameter types in declaration order,
        // because together with the name it picks the method to run on the server. The unchecked
        // suppression covers storing a raw Class array in a generic array variable.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife> types[] = new Class[] { CodestationCompatableBuildLife.class };
        // Arguments must line up position by position with the types above; this proxy passes them
        // on without any null check.
        Object[] args = new Object[] {life};
        
        // A new selector is made for each call; it looks up
        // CodestationRepositoryFileHelper.getInstance() only when getTargetObject runs, so this
        // proxy never holds the server helper itself.
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        // The remote method is named by a plain string, so renaming the helper's method without
        // updating this literal only fails at run time.
        MethodCall methodCall = new MethodCall("getPopulatedBuildLifeArtifactSetList", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            // executeMethodCall sends the call through the AnthillClient singleton; replay() then
            // gives back the remote return value, which the cast narrows to the declared array
            // type.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (CodestationCompatableArtifactSet[])
                    methodCallResult.replay();
        }
        catch (Throwable e) {
            // Every Throwable, whether from the transport, from replay() or from a failed cast,
            // reaches the caller as an unchecked AnthillRuntimeException with the original as its
            // cause.
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#hasBuildLifeArtifactSet(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public boolean hasBuildLifeArtifactSet(
            CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set) throws Exception {
        // Two parameter types, life then set, in the same order as the arguments below; the other
        // two-argument set queries repeat this shape.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife>types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class
        };

        Object[] args = new Object[] { life, set };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        // The string must match the helper's method name exactly, including case, for the server
        // to find it.
        MethodCall methodCall = new MethodCall(
            "hasBuildLifeArtifactSet", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        
        try {
            // The call blocks until the server answers or the client layer throws; either outcome
            // is handled by the catch below.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // replay() returns the remote boolean boxed as a Boolean.
            Boolean result = (Boolean)methodCallResult.replay();
            // If the server returned null, booleanValue() throws NullPointerException; since that
            // happens inside the try, it too reaches the caller as AnthillRuntimeException.
            return result.booleanValue();
        } catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetFileInfo(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public FileInfo[] getBuildLifeArtifactSetFileInfo(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set 
    ) throws Exception {
        // Same two-parameter signature as hasBuildLifeArtifactSetFile; only the remote name and
        // the FileInfo[] result differ.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife>types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class
        };
        Object[] args = new Object[] { life, set };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall(
            "getBuildLifeArtifactSetFileInfo", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The FileInfo objects come back from the server as they were replayed; a result of
            // another type fails the cast and is wrapped below.
            return (FileInfo[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetDir(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public FileInfo getBuildLifeArtifactSetDir(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set 
    ) throws Exception {
        // Asks the server for the set's directory as a single FileInfo rather than a listing of
        // its contents.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife>types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class
        };
        Object[] args = new Object[] { life, set };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall(
            "getBuildLifeArtifactSetDir", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The result is cast, not checked, so a null from the server is returned to the caller
            // unchanged.
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#isBuildLifeArtifactSetHashed(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public boolean isBuildLifeArtifactSetHashed(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set 
    ) throws Exception {
        // The whole type array sits on one line here, but the order life then set must still match
        // the server method.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife>types[] = new Class[] { CodestationCompatableBuildLife.class, CodestationCompatableArtifactSet.class };
        Object[] args = new Object[] { life, set };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall(
            "isBuildLifeArtifactSetHashed", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // replay() hands back the server's boolean boxed as a Boolean.
            Boolean result = (Boolean) methodCallResult.replay();
            // A null Boolean would throw NullPointerException on unboxing; it is caught and
            // wrapped like any other failure.
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetLastModified(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public Long getBuildLifeArtifactSetLastModified(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set 
    ) throws Exception {
        // The last-modified value is requested with the same life-and-set pair as the other
        // metadata queries.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife>types[] = 
            new Class[] { CodestationCompatableBuildLife.class, CodestationCompatableArtifactSet.class };
        Object[] args = new Object[] { life, set };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall(
            "getBuildLifeArtifactSetLastModified", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The value stays a boxed Long and is never unboxed here, so a null from the server
            // passes straight through to the caller instead of failing.
            return (Long) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetArtifactFiles(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, java.lang.String[], java.lang.String[]) 
     */
    @Override
    public FileInfo[] getBuildLifeArtifactSetArtifactFiles(
            CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set,
            String[] includes,
            String[] excludes
    ) throws Exception {
        // Four parameter types; String[].class is listed twice so the lookup matches a method
        // taking two string arrays after life and set.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife>types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class,
            String[].class,
            String[].class
        };
        // includes and excludes are matched by position only, so swapping them here would invert
        // the filter without any error being raised.
        Object[] args = new Object[] { life, set, includes, excludes };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall(
            "getBuildLifeArtifactSetArtifactFiles", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            // Filtering by the include and exclude patterns happens in the server call; this proxy
            // only casts the returned array.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetSizeString(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public String getBuildLifeArtifactSetSizeString(
            CodestationCompatableBuildLife codestationCompatableBuildLife,
            CodestationCompatableArtifactSet codestationCompatableArtifactSet)
            throws Exception {
        // The longer parameter names change nothing; the life and set are sent in the same order
        // as in the other queries.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife>types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class
        };
        Object[] args = new Object[] { codestationCompatableBuildLife, codestationCompatableArtifactSet };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall(
            "getBuildLifeArtifactSetSizeString", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The size is received already formatted as a String; no number is computed on this
            // side.
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetFile(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, java.lang.String)
     */
    @Override
    public FileInfo getBuildLifeArtifactSetFile(
            final CodestationCompatableBuildLife life, final CodestationCompatableArtifactSet set,
            final String filePath) throws FileNotFoundException, Exception {
        // Builds the call like the other queries, but its catch blocks differ so callers can react
        // to the remote method's own exception, such as the FileNotFoundException the signature
        // declares.
        @SuppressWarnings("unchecked")
        Class<CodestationCompatableBuildLife> types[] = new Class[] {
            CodestationCompatableBuildLife.class, CodestationCompatableArtifactSet.class, String.class};

        // filePath is sent as given; no normalisation or existence check happens in the proxy.
        Object[] args = new Object[] {life, set, filePath};
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall("getBuildLifeArtifactSetFile", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (RemoteException e) {
            // Extract the original exception if it is an instance of Exception and throw that,
            // so callers see the exception thrown by the remote method.
            Throwable cause = e.getCause();
            
            // Only a cause that is an Exception is rethrown directly; an Error cause, or no cause
            // at all, fails the instanceof test and the RemoteException itself is rethrown.
            if (cause instanceof Exception) {
                // The wrapper and its stack trace are logged at debug level before being dropped,
                // since the caller will only see the cause.
                if (log.isDebugEnabled()) {
                    log.debug("Original exception: " + e, e);
                }
                throw (Exception) cause;
            }
            else {
                // A throw from inside a catch block is not caught by the sibling Throwable handler
                // below, so the RemoteException reaches the caller unwrapped.
                throw e;
            }
        }
        catch (Throwable e) {
            // Any other Throwable, such as a failed cast, is wrapped in AnthillRuntimeException as
            // in the other queries.
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetDigestProperties(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public DigestProperties getBuildLifeArtifactSetDigestProperties(
            final CodestationCompatableBuildLife life, final CodestationCompatableArtifactSet set
    ) throws Exception {
        // Declared as Class<?>[], which needs no unchecked suppression; the remaining queries and
        // remoteCsMethodCall use this form.
        Class<?> types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class
        };

        Object[] args = new Object[] { life, set };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall("getBuildLifeArtifactSetDigestProperties", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The digest properties come back as the object the server method returned; they are
            // cast but not validated.
            return (DigestProperties) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#getBuildLifeArtifactSetManifestProperties(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public ManifestProperties getBuildLifeArtifactSetManifestProperties(
            final CodestationCompatableBuildLife life, final CodestationCompatableArtifactSet set
    ) throws Exception {
        // Same life-and-set signature as the digest query; only the remote name and the
        // ManifestProperties result differ.
        Class<?> types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class
        };

        Object[] args = new Object[] { life, set };
        
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall("getBuildLifeArtifactSetManifestProperties", types, args, tos);
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // A result of another type raises ClassCastException, which is caught and wrapped
            // below.
            return (ManifestProperties) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
        
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#listBuildLifeArtifactSetFiles(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet)
     */
    @Override
    public String[] listBuildLifeArtifactSetFiles(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {
        // Unlike getBuildLifeArtifactSetFileInfo, this query returns only file names as strings,
        // not FileInfo objects.
        Class<?> types[] = new Class[] { CodestationCompatableBuildLife.class,
                CodestationCompatableArtifactSet.class };

        Object[] args = new Object[] { life, set };

        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("listBuildLifeArtifactSetFiles",
                types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance()
                    .executeMethodCall(methodCall);
            // The String[] cast is applied to the replayed value; a null result passes through
            // unchanged.
            return (String[]) methodCallResult.replay();
        } catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#copyBuildLifeArtifactSetFilesToDirectory
     * (com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife,
     *  com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet,
     *  java.io.File)
     */
    @Override
    public void copyBuildLifeArtifactSetFilesToDirectory(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File destDir)
        throws Exception {
        // Creates the destination before any file is copied. If destDir exists as a plain file or
        // mkdirs fails, only a warning is logged. The per-entry mkdirs below may still create the
        // missing directories, and if it cannot, opening a file there throws
        // FileNotFoundException.
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            log.warn("Failed to create directory " + destDir.getPath());
        }
        
        // Uses the inherited two-argument getBuildLifeArtifactSetArtifactFiles, not the
        // four-argument override above; each entry's path is resolved against destDir below.
        FileInfo[] files = getBuildLifeArtifactSetArtifactFiles(life, set);

        // Declared outside the loop so the finally block can reach them; each pass reassigns both.
        OutputStream output = null;
        InputStream input = null;

        // Example: with destDir /out, an entry lib/a.jar is written to /out/lib/a.jar after
        // /out/lib is created, while a directory entry lib only causes /out/lib to be made.
        for (FileInfo fileInfo : files) {
            File file = new File(destDir, fileInfo.getPath());
            // a directory of the set is only made: it has no content to read
            File fileParent = fileInfo.isDirectory() ? file : file.getParentFile();
            
            // Missing parents are created for every entry; a failure only logs a warning, so the
            // FileOutputStream below is what reports the problem.
            if (!fileParent.isDirectory() && !fileParent.mkdirs()) {
                log.warn("Failed to create directory " + fileParent.getPath());
            }
            // Directory entries end here once their directory exists, because they have no content
            // to stream.
            if (fileInfo.isDirectory()) {
                continue;
            }
            
            try {
                // Opening the output creates the file or truncates an existing one, so earlier
                // contents at that path are overwritten.
                output = new FileOutputStream(file);
                // The input is opened after the output. If FileInfoService fails, input stays as
                // it was and only output is new and needs closing.
                input = FileInfoService.getInstance().getFileInfoAsStream(fileInfo);
                // StreamPumper.pump copies the entire remote content into the local file.
                StreamPumper.pump(input, output);
            }
            finally {
                // The nested finally makes input close even when closing output throws; an
                // exception from either close replaces any exception from pump.
                try {
                    if (output != null) {
                        output.close();
                    }
                }
                finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }
        }
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#addBuildLifeArtifactSetFilesFromDirectory(com.torrotix.codestation2.server.locking.CodestationClientAcquirer, 
     * com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, 
     * com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, 
     * java.io.File,
     * java.io.File)
     */
    @Override
    public void addBuildLifeArtifactSetFilesFromDirectory(
            CodestationClientAcquirer client, 
            CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set, 
            File sourceBaseDir,
            File digestFile
    ) throws Exception {
        // Writes are not offered through this proxy. Both overloads that add files from a
        // directory fail at once, whatever the arguments, before any server contact.
        throw new UnsupportedOperationException("Unable to add files to Codestation remotely.");
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#addBuildLifeArtifactSetFilesFromDirectory(com.torrotix.codestation2.server.locking.CodestationClientAcquirer, 
     * com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, 
     * com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, 
     * java.io.File,
     * java.io.File,
     * boolean)
     */
    @Override
    public void addBuildLifeArtifactSetFilesFromDirectory(
            CodestationClientAcquirer client,
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File sourceBaseDir,
            File digestFile,
            boolean preserveTimeStamps
    ) throws Exception {
        // preserveTimeStamps makes no difference; this overload fails exactly like the one without
        // it.
        throw new UnsupportedOperationException("Unable to add files to Codestation remotely.");
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#addBuildLifeArtifactSetFilesFromTempDirectory(com.torrotix.codestation2.server.locking.CodestationClientAcquirer,
     * com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, 
     * com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, 
     * java.io.File,
     * java.io.File)
     */
    @Override
    public void addBuildLifeArtifactSetFilesFromTempDirectory(
            CodestationClientAcquirer client, 
            CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set, 
            File sourceBaseDir,
            File digestFile
    ) throws Exception {
        // Adding from a temporary directory is refused the same way; sourceBaseDir and digestFile
        // are never read.
        throw new UnsupportedOperationException("Unable to add files to Codestation remotely.");
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#addBuildLifeArtifactSetFilesFromTempDirectory(com.torrotix.codestation2.server.locking.CodestationClientAcquirer,
     * com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, 
     * com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, 
     * java.io.File,
     * java.io.File,
     * boolean)
     */
    @Override
    public void addBuildLifeArtifactSetFilesFromTempDirectory(
            CodestationClientAcquirer client, 
            CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set, 
            File sourceBaseDir,
            File digestFile,
            boolean preserveTimeStamps
    ) throws Exception {
        // The timestamp flag is ignored here as well; the call always ends in
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Unable to add files to Codestation remotely.");
    }
 
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#addBuildLifeArtifactSetInputStream
     * (com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, 
     * com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, 
     * java.lang.String, 
     * java.io.InputStream)
     */
    @Override
    public void addBuildLifeArtifactSetInputStream(
            CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set, 
            String relativeFilePath, 
            InputStream fileInputStream)
        throws Exception {
        // fileInputStream is neither read nor closed here, so the caller still owns it and must
        // close it.
        throw new UnsupportedOperationException("Unable to add files to Codestation remotely.");
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#addBuildLifeArtifactSetFile
     * (com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, 
     * com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, 
     * java.lang.String, 
     * java.io.File)
     */
    @Override
    public void addBuildLifeArtifactSetFile(
        CodestationCompatableBuildLife life, 
        CodestationCompatableArtifactSet set,
        String subDir, 
        File file)
    throws Exception {
        // Adding a single file under subDir is refused before the file is opened.
        throw new UnsupportedOperationException("Unable to add files to Codestation remotely.");
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#deleteBuildLifeArtifactSetFile(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, 
     * com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet, 
     * java.lang.String)
     */
    @Override
    public void deleteBuildLifeArtifactSetFile(
        CodestationCompatableBuildLife life, 
        CodestationCompatableArtifactSet set,
        String relativeFilePath) throws Exception {
        // Deletion is refused locally for a single relative path and, in the next method, for a
        // whole build life.
        throw new UnsupportedOperationException("Unable to delete files from Codestation remotely.");
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#deleteBuildLifeFiles(com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife)
     */
    @Override
    public void deleteBuildLifeFiles(CodestationCompatableBuildLife life) throws Exception {
        throw new UnsupportedOperationException("Unable to delete files from Codestation remotely.");
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#acquireLock(com.torrotix.codestation2.server.locking.CodestationClientAcquirer, com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, boolean)
     */
    @Override
    public void acquireLock(CodestationClientAcquirer lockAcquirer, CodestationCompatableBuildLife life, boolean exclusive) {
        // Locking is not available through the proxy. Each of the three lock methods throws before
        // any server contact.
        throw new UnsupportedOperationException("Unable to acquire locks from Codestation remotely.");
    }
    
    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#tryAcquireLock(com.torrotix.codestation2.server.locking.CodestationClientAcquirer, com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife, boolean)
     */
    @Override
    public boolean tryAcquireLock(CodestationClientAcquirer lockAcquirer,
            CodestationCompatableBuildLife life,
            boolean exclusive) {
        // tryAcquireLock throws rather than returning false, so callers cannot treat the result as
        // a lock that is merely busy.
        throw new UnsupportedOperationException("Unable to acquire locks from Codestation remotely.");
    }

    /**
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#releaseLock(com.torrotix.codestation2.server.locking.CodestationClientAcquirer, com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife)
     */
    @Override
    public void releaseLock(CodestationClientAcquirer lockAcquirer, CodestationCompatableBuildLife life) {
        // releaseLock throws too, so code that releases in a finally block after acquiring through
        // this proxy never gets that far.
        throw new UnsupportedOperationException("Unable to acquire locks from Codestation remotely.");
    }
    
    /**
     * Unlike the queries above, this method and the raw-stream method hand the shared
     * call-and-wrap steps to remoteCsMethodCall.
     */
    @Override
    public InputStream getBuildLifeArtifactSetArchiveInputStream(
        CodestationCompatableBuildLife life, 
        CodestationCompatableArtifactSet set,
        ArchiveType type
    ) throws Exception {
        // ArchiveType is the third parameter type, so the caller's chosen archive format travels
        // with the call to the server method of the same name.
        Class<?> types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class,
            ArchiveType.class 
        };
        
        Object[] args = new Object[] { life, set, type };
        
        // The returned InputStream is whatever replay() produced; this method does not close it,
        // so reading and closing are left to the caller.
        return (InputStream)remoteCsMethodCall("getBuildLifeArtifactSetArchiveInputStream", types, args);
    }
    
    /**
     * Overrides a protected hook of the base helper, forwarding the same life-and-set pair to the
     * server method of that name.
     */
    @Override
    protected InputStream getBuildLifeArtifactSetRawInputStream(
        CodestationCompatableBuildLife life, 
        CodestationCompatableArtifactSet set
    ) throws Exception {
        Class<?> types[] = new Class[] {
            CodestationCompatableBuildLife.class,
            CodestationCompatableArtifactSet.class 
        };
        
        Object[] args = new Object[] { life, set };
        // No archive type is sent here, unlike getBuildLifeArtifactSetArchiveInputStream; failures
        // are wrapped inside remoteCsMethodCall.
        return (InputStream)remoteCsMethodCall("getBuildLifeArtifactSetRawInputStream", types, args);
    }

    
    /**
     * Performs a remote method call on the cs server - simplified to get boilerplate taken care
     * of by this method.  Any failure is wrapped in an AnthillRuntimeException.
     * @param methodName The name of the method
     * @param types An class array of the types of the target method object parameter types - the parameters must be
     * in order in which they appear in in the method signature 
     * @param args The actual values that will be sent to the method call.
     * @return The object returned by the target method.
     */
    private Object remoteCsMethodCall(String methodName, Class[] types, Object... args) {
        // A fresh selector for each call, as in the inline versions above.
        TargetObjectSelector tos = new CodestationRepositoryFileHelperTargetObjectSelector();
        // args arrives as the varargs array; passing an Object[] makes Java use that array
        // directly, one element per parameter.
        MethodCall methodCall = new MethodCall(methodName, types, args, tos);
        
        try {
            // replay() is called in the same expression, so its failures are wrapped just like
            // transport failures. A RemoteException is not unwrapped here, unlike in
            // getBuildLifeArtifactSetFile.
            return AnthillClient.getInstance().executeMethodCall(methodCall).replay();
        } catch (Throwable e) {
            // Callers of this helper therefore see only AnthillRuntimeException, never a checked
            // exception.
            throw new AnthillRuntimeException(e);
        }
    }
}
