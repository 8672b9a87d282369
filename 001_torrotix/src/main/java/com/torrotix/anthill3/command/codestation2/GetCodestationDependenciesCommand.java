/*
 * Sets up a Codestation client from values given through the setters, then asks it to fetch every
 * dependency of one build life into the working directory. The setters supply project and workflow
 * names, primary and optional backup server, build life id, working directory, and four pattern
 * lists. execute checks the required fields and builds a CodestationFacade with fixed security and
 * logging options. It then turns the pattern lists into an artifact-set glob filter and a file
 * filter and passes both to retrieveAllDependencies. Any failure is rethrown as CommandException,
 * with a longer message for I/O errors that names the server URL.
 */
package com.torrotix.anthill3.command.codestation2;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.http.ProxySetupBuilder;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.codestation2.common.artifactsetfilter.ArtifactSetFilter;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.http.HttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Retrieves all Codestation dependencies of a build life into the working
 * directory, filtered by artifact set and file patterns.
 */
public class GetCodestationDependenciesCommand extends CodestationArtifactsCommand {
    private static final Logger log = Logger.getLogger(GetCodestationDependenciesCommand.class);

    private static final long serialVersionUID = 1;

    private String projectName;

    private String workflowName;

    private String serverAddress;

    private String backupServerAddress;
    
    private Long buildLifeId;

    private Path workDir;

    /**
     * The four pattern lists start empty, so execute can build both filters even when a setter was
     * never called; each setter replaces the list with its own copy.
     */
    private List<String> artifactSetIncludePatterns = new ArrayList<String>();

    private List<String> artifactSetExcludePatterns = new ArrayList<String>();

    private List<String> fileIncludePatterns = new ArrayList<String>();

    private List<String> fileExcludePatterns = new ArrayList<String>();

    /**
     * Constructor.
     * @param secureValues Any values that should not be output publicly and thus must be obfuscated.
     */
    public GetCodestationDependenciesCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * Builds a Codestation client and retrieves all dependencies of the build life.
     */
    @Override
    public Object execute()
            throws CommandException {
        System.currentTimeMillis();
        
        try {

            // These checks throw inside the try block, so the generic catch below rewraps them as
            // CommandException with the "Error retrieving artifacts" message.
            if (this.buildLifeId == null) {
                throw new IllegalStateException("Build Life Id is null");
            }

            if (this.serverAddress == null) {
                throw new IllegalStateException("Codestation Server Address is null");
            }

            if (this.workDir == null) {
                throw new IllegalStateException("Working Directory is null");
            }

            final CodestationFacadeBuilder builder = new CodestationFacadeBuilder();
            // The proxy from HttpClientFactory is used only when the builder's own proxy setup
            // reports it cannot be built; otherwise the builder keeps its default.
            if (!builder.getProxySetupBuilder().isBuildable()) {
                final HttpClientFactory httpClientFactory = new HttpClientFactory();
                final ProxySetupBuilder proxySetupBuilder = new ProxySetupBuilder();
                proxySetupBuilder.setHost(httpClientFactory.getHttpProxyHost());
                proxySetupBuilder.setPort(httpClientFactory.getHttpProxyPort());
                builder.setProxySetupBuilder(proxySetupBuilder);
            }
            // Client progress goes to this command's standard output at DEBUG level, so debug and
            // all higher messages are printed.
            builder.setLog(new com.torrotix.codestation2.client.util.PrintStreamLogger(this.getStandardOut(), Level.DEBUG));
            builder.setAuthToken(this.getAuthToken());
            builder.setServer(this.serverAddress);
            // The backup server is optional; with no backup address set, only the primary server
            // is configured.
            if (this.backupServerAddress != null) {
                builder.addBackupServer(this.backupServerAddress);
            }
            // Certificate checking and verification stay enabled, with verbose output and pruning
            // switched on.
            builder.setNoCheckCertificate(false);
            builder.setNoVerify(false);
            builder.setVerbose(true);
            builder.setEnablePruning(true);
            // Path separators are normalised before the File is made, so the working directory
            // string works on the current platform.
            builder.setWorkingDir(new File(FileUtils.fixFileSeparator(this.workDir.getPathStr())));

            // Runs after the fixed options above and before build(), so whatever the base class
            // adds is in place when the facade is created.
            this.setCodestationSettingsOnFacadeBuilder(builder);
            
            final CodestationFacade client = builder.build();


            // Two levels of filtering: the glob filter picks which artifact sets to fetch, and the
            // file filter picks which files within those sets.
            final ArtifactSetFilter artifactSetFilter =
                    ArtifactSetFilter.getGlobFilter(this.artifactSetIncludePatterns,
                                                    this.artifactSetExcludePatterns);
            final ArtifactFilterSpecifier fileFilter =
                    new ArtifactFilterSpecifier(this.fileIncludePatterns, this.fileExcludePatterns);

            client.retrieveAllDependencies(this.projectName, this.workflowName, this.buildLifeId, artifactSetFilter, fileFilter);
        } catch (final IOException e) {
            final StringBuilder msg =
                    new StringBuilder()
                            .append("An error occurred accessing the Codestation Repository at ")
                            .append(this.serverAddress)
                            .append(". It is ")
                            .append("defined in the System - Server Settings page ")
                            .append("as the External URL value. If this URL is incorrect, ")
                            .append("please change it. Detailed error message: ")
                            .append(e.toString());

            throw new CommandException(msg.toString(), e);
        }
        catch (final Exception e) {
            final String msg = "Error retrieving artifacts from Codestation: " + e.toString();

            throw new CommandException(msg, e);
        }

        // On success nothing is returned; the result is the set of files written under the working
        // directory.
        return null;
    }

    /**
     * Unlike the server address and working directory, which are only checked in execute, a null
     * build life id is rejected here at once.
     */
    public void setBuildLifeId(final Long buildLifeId) {
        if (buildLifeId == null) {
            throw new NullPointerException("Build Life Id is null");
        }
        this.buildLifeId = buildLifeId;
    }

    public void setServerAddress(final String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setBackupServerAddress(final String backupServerAddress) {
        this.backupServerAddress = backupServerAddress;
    }

    @Override
    public synchronized void abort()
        throws CommandException {
        super.abort();
    }

    public void setProjectName(String projectName) {
        if (projectName == null) {
            throw new NullPointerException("Project Name is null");
        }

        this.projectName = projectName;
    }

    public void setWorkflowName(final String workflowName) {
        if (workflowName == null) {
            throw new NullPointerException("Workflow Name is null");
        }

        this.workflowName = workflowName;
    }

    public Path getWorkDir() {
        return this.workDir;
    }

    public void setWorkDir(Path workDir) {
        this.workDir = workDir;
    }

    /**
     * The list is copied, so later changes by the caller do not reach the command; a null argument
     * fails in the ArrayList constructor.
     */
    public void setArtifactSetIncludePatterns(final List<String> patterns) {
        this.artifactSetIncludePatterns = new ArrayList<String>(patterns);
    }

    public void setArtifactSetExcludePatterns(final List<String> patterns) {
        this.artifactSetExcludePatterns = new ArrayList<String>(patterns);
    }

    public void setFileIncludePatterns(final List<String> patterns) {
        this.fileIncludePatterns = new ArrayList<String>(patterns);
    }

    public void setFileExcludePatterns(final List<String> patterns) {
        this.fileExcludePatterns = new ArrayList<String>(patterns);
    }
}
