package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.http.ProxySetupBuilder;
import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the settings of a CodestationFacade and builds it.
 * <p>
 * The connection settings (server, backup servers, auth token, proxy, certificate checking) and
 * the cache settings (L1/L2 cache directories, time to live, no-cache, pruning, BOM suppression)
 * describe a client that reaches the repository over HTTP with a local cache. The facade built
 * here reaches the repository through the server's repository helper and has no cache, so it
 * takes only the working directory, the logging and the transfer settings; the others are kept
 * here as given.
 */
public class CodestationFacadeBuilder {
    private ProxySetupBuilder proxySetupBuilder = new ProxySetupBuilder();
    private Logger log;
    private String authToken;
    private String server;
    private final List<String> backupServers = new ArrayList<String>();
    private boolean noCheckCertificate = false;
    private boolean noVerify = false;
    private boolean verbose = false;
    private boolean enablePruning = false;
    private File workingDir;
    private boolean noCache = false;
    private File l1CacheDir;
    private long l1TimeToLive;
    private File l2CacheDir;
    private boolean suppressBoms = false;
    private boolean includeDirsAndSymlinks = false;
    private boolean includePermissions = false;
    private boolean includeOwner = false;
    private boolean includeGroup = false;
    private boolean preserveTimestamps = false;

    public CodestationFacadeBuilder() {
    }

    public ProxySetupBuilder getProxySetupBuilder() {
        return proxySetupBuilder;
    }

    public void setProxySetupBuilder(ProxySetupBuilder proxySetupBuilder) {
        this.proxySetupBuilder = proxySetupBuilder;
    }

    public void setLog(Logger log) {
        this.log = log;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void addBackupServer(String backupServer) {
        backupServers.add(backupServer);
    }

    public void setNoCheckCertificate(boolean noCheckCertificate) {
        this.noCheckCertificate = noCheckCertificate;
    }

    /**
     * @param noVerify true to skip checking fetched files against their stored digests
     */
    public void setNoVerify(boolean noVerify) {
        this.noVerify = noVerify;
    }

    /**
     * @param verbose true to log every file transferred
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setEnablePruning(boolean enablePruning) {
        this.enablePruning = enablePruning;
    }

    /**
     * @param workingDir the directory relative target and source directories are resolved against
     */
    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    public void setL1CacheDir(File l1CacheDir) {
        this.l1CacheDir = l1CacheDir;
    }

    /**
     * @param l1TimeToLive milliseconds
     */
    public void setL1TimeToLive(long l1TimeToLive) {
        this.l1TimeToLive = l1TimeToLive;
    }

    public void setL2CacheDir(File l2CacheDir) {
        this.l2CacheDir = l2CacheDir;
    }

    public void setSuppressBoms(boolean suppressBoms) {
        this.suppressBoms = suppressBoms;
    }

    /**
     * @param includeDirsAndSymlinks true to transfer directories too, empty ones included
     */
    public void setIncludeDirsAndSymlinks(boolean includeDirsAndSymlinks) {
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
    }

    /**
     * @param includePermissions true to publish the Unix mode of the files
     */
    public void setIncludePermissions(boolean includePermissions) {
        this.includePermissions = includePermissions;
    }

    /**
     * @param includeOwner true to publish the Unix owner of the files
     */
    public void setIncludeOwner(boolean includeOwner) {
        this.includeOwner = includeOwner;
    }

    /**
     * @param includeGroup true to publish the Unix group of the files
     */
    public void setIncludeGroup(boolean includeGroup) {
        this.includeGroup = includeGroup;
    }

    /**
     * @param preserveTimestamps true to keep the files' modification times in both directions
     */
    public void setPreserveTimestamps(boolean preserveTimestamps) {
        this.preserveTimestamps = preserveTimestamps;
    }

    /**
     * @throws IllegalStateException when no working directory is set
     */
    public CodestationFacade build() {
        if (workingDir == null) {
            throw new IllegalStateException("A working directory is required");
        }
        return new CodestationFacade(log, workingDir, verbose, noVerify, preserveTimestamps,
                includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
    }
}
