/*
 * Uploads files from a target directory to Codestation as a named artifact set of one build life.
 * The setters provide project, profile and Codestation project ids, server addresses, build life,
 * set name, working directory, target directory, and include and exclude patterns given as VString
 * values. execute checks the required fields and configures a CodestationFacadeBuilder with the
 * same proxy, logging and security options used for dependency retrieval. It then resolves the
 * target directory and patterns into plain strings with normalised separators and passes them,
 * with the base class's preserve-timestamps flag, to uploadArtifacts. Failures are logged through
 * log4j and rethrown as CommandException.
 */
package com.torrotix.anthill3.command.codestation2;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.http.ProxySetupBuilder;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.http.HttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Uploads the files of an artifact set of a build life to Codestation.
 */
public class PublishCodestationArtifactsCommand extends CodestationArtifactsCommand {
    private static final Logger log = Logger.getLogger(PublishCodestationArtifactsCommand.class);

    private static final long serialVersionUID = 1;

    private String projectName;

    private Long profileId;

    private Long codestationProjectId;

    private String serverAddress;

    private String backupServerAddress;

    private Long buildLifeId;

    private String setName;

    private Path workDir;

    /**
     * The target directory and patterns are stored unresolved, and getResolvedStr is only called
     * when execute runs.
     */
    private VString targetDir;

    /**
     * A null pattern array stays null through execute and is passed to uploadArtifacts as null,
     * not as an empty array.
     */
    private VString[] includes;

    private VString[] excludes;

    /**
     * Constructor.
     * @param secureValues Any values that should not be output publicly and thus must be obfuscated.
     */
    public PublishCodestationArtifactsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * Builds a Codestation client and uploads the matching files of the target directory.
     * @return null
     * @throws CommandException if the upload fails.
     */
    @Override
    public Object execute()
            throws CommandException {
        System.currentTimeMillis();
        
        try {
            // Five fields are required; each check throws IllegalStateException inside the try
            // block, which the generic catch turns into a CommandException.
            if (this.buildLifeId == null) {
                throw new IllegalStateException("Build Life Id is null");
            }
            if (this.setName == null) {
                throw new IllegalStateException("Artifact Set is null");
            }
            if (this.serverAddress == null) {
                throw new IllegalStateException("Codestation Server Address is null");
            }
            if (this.workDir == null) {
                throw new IllegalStateException("Working Directory is null");
            }
            if (this.targetDir == null) {
                throw new IllegalStateException("Target Directory is null");
            }
            
            final CodestationFacadeBuilder builder = new CodestationFacadeBuilder();
            // The proxy host and port from HttpClientFactory are used only when the builder's
            // default proxy setup cannot be built.
            if (!builder.getProxySetupBuilder().isBuildable()) {
                final HttpClientFactory httpClientFactory = new HttpClientFactory();
                final ProxySetupBuilder proxySetupBuilder = new ProxySetupBuilder();
                proxySetupBuilder.setHost(httpClientFactory.getHttpProxyHost());
                proxySetupBuilder.setPort(httpClientFactory.getHttpProxyPort());
                builder.setProxySetupBuilder(proxySetupBuilder);
            }
            builder.setLog(new com.torrotix.codestation2.client.util.PrintStreamLogger(this.getStandardOut(), Level.DEBUG));
            builder.setAuthToken(this.getAuthToken());
            builder.setServer(this.serverAddress);
            if (this.backupServerAddress != null) {
                builder.addBackupServer(this.backupServerAddress);
            }
            builder.setNoCheckCertificate(false);
            builder.setNoVerify(false);
            builder.setVerbose(true);
            builder.setEnablePruning(true);
            // The working directory is where the client is based; the files to upload are taken
            // from the resolved target directory below.
            builder.setWorkingDir(new File(FileUtils.fixFileSeparator(this.workDir.getPathStr())));

            // The separator fix matches the one applied to the working directory.
            String resolvedTargetDir =
                    FileUtils.fixFileSeparator(this.targetDir.getResolvedStr());

            // Each pattern is resolved and separator-fixed one element at a time. For example, two
            // include VStrings give a two-element String array in the same order; a null includes
            // field leaves resolvedIncludes null.
            String[] resolvedIncludes = null;
            if (this.includes != null) {
                resolvedIncludes = new String[this.includes.length];
                for (int i = 0; i < this.includes.length; i++) {
                    resolvedIncludes[i] = FileUtils.fixFileSeparator(this.includes[i].getResolvedStr());
                }
            }
            String[] resolvedExcludes = null;
            if (this.excludes != null) {
                resolvedExcludes = new String[this.excludes.length];
                for (int i = 0; i < this.excludes.length; i++) {
                    resolvedExcludes[i] = FileUtils.fixFileSeparator(this.excludes[i].getResolvedStr());
                }
            }

            // Applied after the fixed options and the pattern resolution, just before build(), so
            // the base-class settings are on the builder when the facade is created.
            this.setCodestationSettingsOnFacadeBuilder(builder);
            
            final CodestationFacade client = builder.build();
            // The ids, set name, resolved directory and patterns are passed in this fixed order;
            // projectName, profileId and codestationProjectId are not checked and may be null.
            client.uploadArtifacts(this.projectName,
                                    this.profileId,
                                    this.codestationProjectId,
                                    this.buildLifeId,
                                    this.setName,
                                    resolvedTargetDir,
                                    resolvedIncludes,
                                    resolvedExcludes,
                                    this.isPreserveTimeStamps());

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
            // The full stack trace is logged only when debug is enabled for this class's log4j
            // logger; otherwise only the message text is written.
            if (log.isDebugEnabled()) {
                log.error(msg.toString(), e);
            } else {
                log.error(msg.toString());
            }

            throw new CommandException(msg.toString(), e);
        }
        catch (final Exception e) {
            final String msg = "Error retrieving artifacts from Codestation: " + e.toString();

            if (log.isDebugEnabled()) {
                log.error(msg, e);
            } else {
                log.error(msg);
            }
            throw new CommandException(msg, e);
        }

        // Returns null on success; the result of the call is the upload itself.
        return null;
    }

    /**
     * The setter name differs from the buildLifeId field it fills; a null value is rejected here
     * rather than waiting for execute.
     */
    public void setBuildLife(Long buildLife) {
        if (buildLife == null) {
            throw new NullPointerException("Build Life Id is null");
        }
        this.buildLifeId = buildLife;
    }

    /**
     * Define the name of the artifact set about to be uploaded.
     * @param setName The name of the artifact set about to be uploaded.
     */
    public void setSetName(String setName) {
        if (setName == null) {
            throw new NullPointerException("Artifact Set Name is null");
        }
        
        this.setName = setName;
    }

    public void setServerAddress(String address) {
        this.serverAddress = address;
    }
    
    public void setBackupServerAddress(String address) {
        this.backupServerAddress = address;
    }

    @Override
    public synchronized void abort()
        throws CommandException {
        super.abort();
    }

    public void setTargetDir(VString targetDir) {
        this.targetDir = targetDir;
    }

    public void setIncludePatternArray(VString[] patterns) {
        // clone makes a shallow copy, so later changes to the caller's array do not reach the
        // command, but the VString objects themselves are shared.
        this.includes = patterns != null ? patterns.clone() : null;
    }

    public void setExcludePatternArray(VString[] excludes) {
        this.excludes = excludes != null ? excludes.clone() : null;
    }

    /**
     * Unlike setBuildLife and setSetName, this setter and the two id setters below accept null
     * without complaint.
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
    
    public void setCodestationProjectId(Long codestationProjectId) {
        this.codestationProjectId = codestationProjectId;
    }

    public Path getWorkDir() {
        return this.workDir;
    }

    public void setWorkDir(final Path workDir) {
        this.workDir = workDir;
    }
}
