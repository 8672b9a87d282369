package com.torrotix.anthill3.command.codestation2;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.http.ProxySetupBuilder;
import com.torrotix.codestation2.client.util.PrintStreamLogger;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.ArrayUtil;
import com.torrotix.commons.util.http.HttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command object to retrieve artifacts from Codestation.
 * 
 * If a required field is not set, execution fails with an IllegalStateException.
 */
public class GetCodestationArtifactsCommand extends CodestationArtifactsCommand {
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(GetCodestationArtifactsCommand.class);

    /**
     * Unique serialization ID.
     */
    private static final long serialVersionUID = 4542102688563965815L;
    
    //////////////////////////////////
    //  Fields

    private String projectName;
    
    /**
     * Optional: it is not validated, and a null value is passed through to retrieveArtifacts as
     * is.
     */
    private Long profileId;
    
    /**
     * Optional, like profileId.
     */
    private Long codestationProjectId;
    
    /**
     * Address of the Code Station server.
     */
    private String serverAddress;
    
    /**
     * Address of an alternate Code Station server. 
     */
    private String backupServerAddress;
    
    /**
     * Required by execute(). The setter rejects null, but execute() still checks in case the
     * setter was never called.
     */
    private Long buildLifeId;
    
    private String setName;
        
    private Path workDir;
    
    private VString[] targetDirs;
    
    private VString[] includes;
    
    private VString[] excludes;
    
    private String[] explicitExcludeFiles;
    
    /**
     * Fully resolved include patterns.
     */
    private List<String> resolvedIncludePatterns = new ArrayList<String>();

    /**
     * Fully resolved exclude patterns.
     */
    private List<String> resolvedExcludePatterns = new ArrayList<String>();
    
    /**
     * Constructor
     * @param strings
     */
    public GetCodestationArtifactsCommand(Set<String> strings) {
        super(strings);
    }

    //////////////////////////////////
    //  Command class methods
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute() throws CommandException {
        System.currentTimeMillis();
        // Required fields are checked first. The IllegalStateException is caught by the generic
        // handler below and reaches callers as a CommandException.
        try {
            // Validate state
            if (buildLifeId == null) { throw new IllegalStateException("Build Life Id is null"); }
            if (setName == null) { throw new IllegalStateException("Artifact Set is null"); }
            if (this.serverAddress == null) { throw new IllegalStateException("Codestation Server Address is null"); }
            if (workDir == null) { throw new IllegalStateException("Working Directory is null"); }
            if (targetDirs == null) { throw new IllegalStateException("Target Directory is null"); }

            // CreateClient
            CodestationFacadeBuilder facadeBuilder = new CodestationFacadeBuilder();
            
            // Manage proxy settings separately from the facade builder
            ProxySetupBuilder proxyBuilder = facadeBuilder.getProxySetupBuilder();
            // Only when the builder has no usable proxy setup, the HTTP client factory's proxy
            // host and port are used instead.
            if (!proxyBuilder.isBuildable()) {
                // get proxy settings from the http client factory
                HttpClientFactory factory = new HttpClientFactory();
                ProxySetupBuilder tempProxy = new ProxySetupBuilder();
                tempProxy.setHost(factory.getHttpProxyHost());
                tempProxy.setPort(factory.getHttpProxyPort());
                facadeBuilder.setProxySetupBuilder(tempProxy);
            }
            
            // Set AH3-specific properties
            facadeBuilder.setLog(new PrintStreamLogger(getStandardOut(), Level.DEBUG));
            // The auth token comes from the inherited command state.
            facadeBuilder.setAuthToken(getAuthToken());
            facadeBuilder.setServer(serverAddress);
            // The backup server is optional and is added only when it was set.
            if (backupServerAddress != null) { facadeBuilder.addBackupServer(backupServerAddress); }
            
            // Boolean settings
            facadeBuilder.setNoCheckCertificate(false);
            facadeBuilder.setNoVerify(false);
            facadeBuilder.setVerbose(true);
            facadeBuilder.setEnablePruning(true);
            
            // Separators are normalised before building the File so the path matches the local
            // platform convention.
            facadeBuilder.setWorkingDir(new File(FileUtils.fixFileSeparator(workDir.getPathStr())));

            // Target directories are resolved at execution time, so variable values are read now,
            // not when the setter was called.
            String[] resolvedTargetDirs = new String[targetDirs.length];
            for (int j = 0; j < targetDirs.length; j++) {
                resolvedTargetDirs[j] = FileUtils.fixFileSeparator(targetDirs[j].getResolvedStr());
            }
            
            // Merge include filters and patterns
            String[] resolvedIncludes = mergePatterns(includes, resolvedIncludePatterns);
            
            // Merge exclude filters and patterns
            String[] resolvedExcludes = mergePatterns(excludes, resolvedExcludePatterns);

            // Set codestation settings on builder
            setCodestationSettingsOnFacadeBuilder(facadeBuilder);
            
            // Build client for use
            CodestationFacade client = facadeBuilder.build();

            client.retrieveArtifacts(projectName, profileId, codestationProjectId, buildLifeId, 
                setName, resolvedTargetDirs, resolvedIncludes, resolvedExcludes, 
                explicitExcludeFiles, isPreserveTimeStamps());

            return null;
        }
        catch (IOException e) {
            // An IOException can occur when the server cannot be reached.
            String message = "An error occurred accessing the Codestation Repository at " + this.serverAddress + ". It is "
                + "defined in the System - Server Settings page as the External URL value. If this URL is incorrect, "
                + "please change it. Detailed error message: " + e.toString();
            
            throw new CommandException(message, e);
        }
        catch (Exception e) {
            String message = "Error retrieving artifacts from Codestation: " + e.toString();
            throw new CommandException(message, e);
        }
    }
    
    //////////////////////////////////
    //  Accessors
    
    /**
     * Set the build life id.
     * 
     * @param buildLifeId build life id
     */
    public void setBuildLife(Long buildLifeId) {
        // Null is rejected eagerly so the mistake surfaces at the call site, not at execution.
        if (buildLifeId == null) { 
            throw new NullPointerException("Build Life Id is null"); 
        } 
        this.buildLifeId = buildLifeId;
    }
    
    /**
     * Set the artifact set name.
     * 
     * @param setName artifact set name
     */
    public void setSetName(String setName) {
        // Rejects null for the same reason as setBuildLife.
        if (setName == null) { 
            throw new NullPointerException("Artifact Set Name is null"); 
        } 
        this.setName = setName;
    }
    
    /**
     * Set the address of the Codestation server.
     * 
     * @param serverAddress Codestation address 
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }
    
    /**
     * Set the address of the backup Codestation server.
     * 
     * @param backupServerAddress backup Codestation server
     */
    public void setBackupServerAddress(String backupServerAddress) {
        this.backupServerAddress = backupServerAddress;
    }
    
    /**
     * Aborts this command.
     */
    @Override
    public synchronized void abort() throws CommandException {
        super.abort();
    }

    /**
     * Set the Target directory.  Convenience version for single file publishing.
     * 
     * @param targetDir target directory
     */
    public void setTargetDir(VString targetDir) {
        // Replaces any earlier target list with a one-element array.
        targetDirs = new VString[] {targetDir};
    }

    /**
     * Set the array of Target directories.
     * 
     * @param targetDirs target directory array
     */
    public void setTargetDirs(VString[] targetDirs) {
        this.targetDirs = ArrayUtil.copy(targetDirs);
    }
    
    /**
     * Set the array of includePatterns.
     * 
     * @param includes include patterns
     */
    public void setIncludePatternArray(VString[] includes) {
        this.includes = ArrayUtil.copy(includes);
    }
    
    /**
     * Set the array of excludePatterns.
     * 
     * @param excludes exclude patterns
     */
    public void setExcludePatternArray(VString[] excludes) {
        this.excludes = ArrayUtil.copy(excludes);
    }
    
    /**
     * Sets the fully resolved include patterns.
     * @param properties
     */
    public void setResolvedIncludePatterns(List<String> properties) {
        // The list is copied, so later changes by the caller do not affect this command. A null
        // list throws NullPointerException.
        this.resolvedIncludePatterns = new ArrayList<String>(properties);
    }
    
    /**
     * Sets the fully resolved exclude patterns.
     * @param properties
     */
    public void setResolvedExcludePatterns(List<String> properties) {
        // The list is copied, like the include patterns. Null is rejected the same way.
        this.resolvedExcludePatterns = new ArrayList<String>(properties);
    }
    
    /**
     * Set the explicitExcludeArray.
     * 
     * @param excludeFiles explicitly excluded files
     */
    public void setExplicitExcludeArray(String[] excludeFiles) {
        this.explicitExcludeFiles = ArrayUtil.copy(excludeFiles);
    }

    /**
     * Set the name of the project.
     * 
     * @param projectName
     *            Name of the project
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Sets the profile ID of this resource.
     * 
     * @param pId the profile ID
     */
    public void setProfileId(Long pId) {
        profileId = pId;
    }

    /**
     * Sets the ID of the project associated with the item.
     * 
     * @param projectId
     *            Project ID to set.
     */
    public void setCodestationProjectId(Long projectId) {
        this.codestationProjectId = projectId;
    }

    /**
     * Sets the work directory where files can temporarily be cached, extracted, etc.
     * 
     * @param dir the base working directory
     */
    public void setWorkDir(Path dir) {
        workDir = dir;
    }
    
    /**
     * Returns the workDir field.
     * 
     * @return the work directory.
     */
    public Path getWorkDir() {
        return workDir;
    }

    /**
     * Merge unresolved patterns, filters, and resolved properties.
     * 
     * @param unresolved The patterns, filters, or other 
     * @param resolved
     * @return an array of resolved patterns, filters, or other.
     */
    private String[] mergePatterns(VString[] unresolved, 
            List<String> resolved) 
    {
        String[] result = null;
        List<String> patterns = new ArrayList<String>();
        
        // Add the already resolved patterns first
        for (String s : resolved) { 
            patterns.add(FileUtils.fixFileSeparator(s));
        }
        
        // If unresolved properties are present, then process them.
        if (unresolved != null) {
            for (VString filter : unresolved) {
                // Each VString is resolved here, at execution time.
                String filterStr = filter.getResolvedStr();
                filterStr = FileUtils.fixFileSeparator(filterStr);

                patterns.add(filterStr);
            }
        }
        
        // If there are no filters or properties, then results is
        // null, else return the array of filters/patterns.
        if (!patterns.isEmpty()) {
            result = patterns.toArray(new String[patterns.size()]);
        }

        return result;
    }
}
