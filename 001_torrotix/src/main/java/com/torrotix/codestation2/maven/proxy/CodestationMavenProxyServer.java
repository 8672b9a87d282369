/*
 * Serves Maven artifact requests from a local cache directory, which it fills by downloading from
 * each configured remote repository in turn. retrieveFile resolves LATEST, RELEASE and SNAPSHOT
 * versions through maven-metadata.xml and builds a repository path from the result. It then takes
 * the artifact from the cache or downloads it, and streams it to the caller along with any digest
 * file. Downloads may be checked against the remote .md5 and .sha1 files, after which a digest of
 * the directory is regenerated when server settings name an algorithm. Each cache directory is
 * guarded by a shared read/write synchronizer: downloads hold the write side, while metadata reads
 * and streaming hold the read side.
 */
package com.torrotix.codestation2.maven.proxy;

import com.torrotix.anthill3.command.crypto.GenerateDigestCommand;
import com.torrotix.anthill3.domain.maven.repository.MavenRepository;
import com.torrotix.anthill3.domain.maven.repository.MavenRepositoryFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.proxy.Proxy;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.SimplePath;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.fileutils.sync.DirectoryAccessSynchronizer;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.Snapshot;
import org.apache.maven.artifact.repository.metadata.Versioning;
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * One instance is shared through getInstance, so its cache directory, date format and synchronizer
 * are used by all concurrent requests.
 */
public class CodestationMavenProxyServer {

    protected static final Logger log =
        Logger.getLogger(CodestationMavenProxyServer.class.getName());

    private static final String MAVEN_METADATA = "maven-metadata.xml";
    private static final String SEPARATOR = "/";
    private static final String DASH = "-";
    private static final String DOT = ".";
    private static final String SNAPSHOT = "SNAPSHOT";
    private static final String MAVEN_DATE_FORMAT_STR = "yyyyMMddHHmmss";
    private static final String MD5 = "md5";
    private static final String SHA1 = "sha1";
    
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static CodestationMavenProxyServer server = null; 
    
    /**
     * Root of the local cache; repository paths are resolved beneath it, and getCacheFile rejects
     * any path that escapes it.
     */
    final File cacheDir = new File(
            VarService.getInstance().getVarValue("anthill3/mavencache.dir"));
    /**
     * SimpleDateFormat is not thread-safe, so every parse locks on this instance.
     */
    final DateFormat mavenDateFormat = new SimpleDateFormat(MAVEN_DATE_FORMAT_STR);
    /**
     * Per-directory read/write coordination: downloads take the write side of the artifact's
     * directory, while metadata reads and streaming take the read side.
     */
    private final DirectoryAccessSynchronizer directoryAccessSynchronizer =
        new DirectoryAccessSynchronizer();
    
    public static synchronized CodestationMavenProxyServer getInstance() {
        if (server == null) {
            server = new CodestationMavenProxyServer();
        }
        return server;
    }
    
    /**
     * When true, each successful download is checked against the remote .md5 and .sha1 files.
     */
    private boolean verifyFiles = true;

    protected CodestationMavenProxyServer() {
        // Maven writes lastUpdated timestamps in UTC, so parsing them in GMT keeps them comparable
        // with ifModifiedSinceDate.
        mavenDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Returns TRUE once the artifact has been written to outputStream, FALSE when no file could be
     * found, and null when a snapshot has not changed since ifModifiedSinceDate. IO,
     * metadata-parse and persistence failures are rethrown as IllegalStateException, while
     * verification failures and interruption propagate unchanged.
     */
    public Boolean retrieveFile(String groupId, String artifactId,
            String versionId, String artifactType, Date ifModifiedSinceDate,
            OutputStream outputStream) throws ArtifactVerificationException,
            InterruptedException {

        Boolean result = Boolean.FALSE;

        try {
            File file = null;
            // LATEST and RELEASE are resolved from the artifact-level metadata, e.g.
            // org/example/lib/maven-metadata.xml, whose versioning section names the concrete
            // version to fetch.
            if (versionId.equals("LATEST")) {
                log.debug("Getting the LATEST artifact");
                File metadataFile = retrieveMetadataFile(getMetadataPath(groupId, artifactId));
                // A missing or empty metadata file leaves file null, so the call returns FALSE.
                if (metadataFile != null && metadataFile.length() > 0) {
                    Metadata metadata = readMetadata(metadataFile);
                    String latest = metadata.getVersioning().getLatest();
                    file = retrieveArtifactFile(getArtifactPath(groupId, artifactId, latest, artifactType));
                }
            }
            else if (versionId.equals("RELEASE")) {
                log.debug("Getting the RELEASE artifact");
                File metadataFile = retrieveMetadataFile(getMetadataPath(groupId, artifactId));
                if (metadataFile != null && metadataFile.length() > 0) {
                    Metadata metadata = readMetadata(metadataFile);
                    String release = metadata.getVersioning().getRelease();
                    file = retrieveArtifactFile(getArtifactPath(groupId, artifactId, release, artifactType));
                }
            }
            else if (versionId.indexOf(SNAPSHOT) >= 0) {
                log.debug("Getting the Snapshot artifact");
                File metadataFile = retrieveMetadataFile(getSnapshotMetadataPath(groupId, artifactId, versionId));
                
                if (metadataFile != null && metadataFile.length() > 0) {
                    Metadata metadata = readMetadata(metadataFile);
                    Versioning versioning = metadata.getVersioning();
                    String lastUpdatedStr = versioning.getLastUpdated();
                    Date lastUpdated = null;
                    // An absent or unparsable lastUpdated leaves lastUpdated null, which forces a
                    // download below.
                    if (lastUpdatedStr != null && lastUpdatedStr.length() > 0) {
                        try {
                            synchronized (mavenDateFormat) {
                                lastUpdated = mavenDateFormat.parse(lastUpdatedStr);
                            }
                        }
                        catch (ParseException e) {
                            log.error("Unable to parse the lastUpdated Date", e);
                        }
                    }
                    log.debug("Last Updated Date:" + lastUpdated);
                    // Downloads when freshness can't be judged or when the snapshot is newer than
                    // the caller's copy; otherwise it reports not-modified by returning null.
                    if (lastUpdated == null
                            || ifModifiedSinceDate == null
                            || lastUpdated.after(ifModifiedSinceDate)) {
                        
                        Snapshot snapshot = metadata.getVersioning().getSnapshot();
                        String timestamp = snapshot.getTimestamp();
                        int buildNumber = snapshot.getBuildNumber();
                        
                        log.debug("Update required for Artifact");
                        
                        // With timestamp TS and build number 7, version 1.0-SNAPSHOT becomes the
                        // file lib-1.0-TS-7.jar inside the directory 1.0-SNAPSHOT.
                        file = retrieveArtifactFile(getSnapshotArtifactPath(groupId, artifactId, versionId, getSnapshotVersion(
                                versionId,
                                timestamp,
                                buildNumber),
                                artifactType));
                    }
                    else {
                        log.debug("No need to update snapshot dependency");
                        result = null;
                    }
                }
            }
            else {
                log.debug("Getting the artifact");
                file = retrieveArtifactFile(getArtifactPath(groupId, artifactId, versionId, artifactType));
            }
            
            // Remote retrieval returns the cache path even when no repository had the file, so
            // existence is checked before streaming.
            if (file != null && file.exists()) {
                log.debug("Sending the Retrieved Artifacts To Maven");
                writeArtifactToStream(file, outputStream);
                result = Boolean.TRUE;
            }
        }
        catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException("Exception encoutered retrieving artifact");
        }
        catch (XmlPullParserException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException("Unable to read metadata");
        }
        catch (PersistenceException e) {
            throw new IllegalStateException("Unable to get Maven Settings from Database " + e.toString());
        }
        catch (ArtifactVerificationException e) {
            log.error("Got an Artifact Verification Exception", e);
            throw e;
        }

        return result;
    }

    /**
     * Parses under the read side of the directory lock, so a concurrent download into the same
     * directory can't be read half-written.
     */
    private Metadata readMetadata(File metadataFile)
            throws FileNotFoundException, IOException, XmlPullParserException,
            InterruptedException {

        Metadata result = null;
        
        try {
            directoryAccessSynchronizer.beginReadAction(metadataFile.getParentFile());
            
            MetadataXpp3Reader reader = new MetadataXpp3Reader();
            FileReader fileReader = new FileReader(metadataFile);
            try {
                result = reader.read(fileReader);
            }
            finally {
                fileReader.close();
            }
        }
        finally {
            directoryAccessSynchronizer.endReadAction(metadataFile.getParentFile());
        }
        
        return result;
    }
    
    /**
     * Resolves a repository path under cacheDir and throws if its canonical form lands outside, so
     * a path such as ../../x is refused. The separator is appended to the base so that a sibling
     * directory whose name merely starts with the cache directory's name does not match.
     */
    private File getCacheFile(String repositoryPath) throws IOException {
        File file = new File(cacheDir, repositoryPath);
        String basePath = new File(cacheDir, "").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid repository path '" + repositoryPath + "'.");
        }
        return file;
    }

    /**
     * Returns the cached file, or null when it is absent; an invalid path becomes an
     * IllegalArgumentException.
     */
    private File retreiveFileFromCache(String repositoryPath) {
        File result = null;
        File artifactFile = null;
        try {
            artifactFile = getCacheFile(repositoryPath);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        if (artifactFile.exists()) {
            result = artifactFile;
        }
        return result;
    }

    /**
     * Tries each configured repository in the order restoreAll returns them, stopping at the first
     * that answers 200. Every attempt downloads into the same cache file under the write lock of
     * its directory. A failed verification deletes the download and ends the search with the
     * exception, rather than trying the next repository. When no repository has the file, the
     * returned path is still the cache location, which exists only if an earlier copy is there.
     */
    private File retreiveFileFromRemoteRepositories(
            String repositoryPath) throws HttpException, IOException,
            PersistenceException, ArtifactVerificationException,
            InterruptedException {
        
        boolean found = false;
        File result = null;
        
        MavenRepository[] mavenRepositoryArray = MavenRepositoryFactory.getInstance().restoreAll();
        
        // Loop through all the remote repos until we found the matching artifact
        for (int i = 0; i < mavenRepositoryArray.length && !found; i++) {
            MavenRepository repo = mavenRepositoryArray[i];
            String url = repo.getUrl();
            // The cache path depends only on repositoryPath, so it is the same for every
            // repository.
            result = getCacheFile(repositoryPath);
            
            try {
                directoryAccessSynchronizer.beginWriteAction(result.getParentFile());
                
                found = retreiveFileFromRemoteRepository(url + repositoryPath,
                                                         repo.getProxy(), result);
                
                if (found && verifyFiles) {
                    try {
                        verifyFile(repo.getProxy(), url, repositoryPath, result);
                    }
                    catch (ArtifactVerificationException e) {
                        deleteFile(result);
                        throw e;
                    }
                    catch (IOException e) {
                        deleteFile(result);
                        throw e;
                    }
                }
                
                if (found) {
                    // Regenerates the directory digest after a new file arrives, while the write
                    // lock is still held, so streaming waits for the updated digest.
                    generateDigestFile(result.getParentFile());
                }
            }
            finally {
                // Released in finally, so a failed download or verification does not leave the
                // directory locked.
                directoryAccessSynchronizer.endWriteAction(result.getParentFile());
            }
        }

        return result;
    }

    /**
     * Downloads fullRemotePath into result and returns true only for HTTP 200; any other status
     * leaves the file untouched and returns false. Redirects are followed, and a failed body write
     * deletes the partial file before rethrowing.
     */
    private boolean retreiveFileFromRemoteRepository(String fullRemotePath,
                                                     Proxy proxy,
                                                     File result)
        throws HttpException, IOException {

        boolean found = false;
        HttpClient client = new HttpClient();
        addProxyCredentials(client, proxy);
        
        log.debug("Getting Artifact from " + fullRemotePath);
        
        GetMethod get = new GetMethod(fullRemotePath);
        get.setFollowRedirects(true);
        try {
            int status = client.executeMethod(get);
        
            if (status == 200) {
                log.debug("Found artifact in repository " + fullRemotePath);
                found = true;
            
                // Parent directories and the file are created before writing; an existing file is
                // reused as the target.
                if (!result.getParentFile().exists() && !result.getParentFile().mkdirs()) {
                    throw new IOException("Unable to create parent directories for file '" + result.getPath() + "'.");
                }
            
            
                if (!result.exists() && !result.createNewFile()) {
                    throw new IOException("Unable to create file '" + result.getPath() + "'.");
                }
        
                try {
                    FileUtils.writeInputToFile(get.getResponseBodyAsStream(), result);
                }
                catch (IOException e) {
                    deleteFile(result);
                    throw e;
                }
            }
        }
        finally {
            // Frees the connection in every case, including a non-200 status or a failed write.
            get.releaseConnection();
        }
        
        return found;
    }

    private void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            log.warn("Unable to delete file '" + file.getPath() + "'.");
        }
    }

    /**
     * Routes requests through the repository's proxy when one is set. Credentials are applied for
     * any auth scope, and only when both username and password are non-empty.
     */
    private void addProxyCredentials(HttpClient client, Proxy proxy) {
        if (proxy != null) {
            client.getHostConfiguration().setProxy(proxy.getHost(), proxy.getPort());
            String username = proxy.getUsername();
            String password = proxy.getPassword();
            if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
        }
    }

    /**
     * Fetches the remote .md5 and then the .sha1 file into the cache beside the artifact, checks
     * each one that exists, and deletes each hash file afterwards whether or not it matched. A
     * missing hash file skips that check, so an artifact with neither file is accepted. An
     * algorithm the platform lacks surfaces as an ArtifactVerificationException.
     */
    private void verifyFile(Proxy proxy,
            String url,
            String repositoryPath,
            File file) throws HttpException, IOException, PersistenceException, ArtifactVerificationException {
        String fullRemotePath = url + repositoryPath;
        log.debug("Getting Hashe File for " + fullRemotePath);
        
        // MD5
        String hashPath = fullRemotePath + DOT + MD5;
        File hashFile = getCacheFile(repositoryPath + DOT + MD5);
        boolean found = retreiveFileFromRemoteRepository(hashPath, proxy, hashFile);
        
        if (found) {
            try {
                verifyFile(MD5, file, hashFile);
            }
            catch (NoSuchAlgorithmException e) {
                log.error(e);
                throw new ArtifactVerificationException(e);
            }
            finally {
                if (hashFile.exists() && !hashFile.delete()) {
                    log.warn("Unable to delete hash file '" + hashFile.getPath() + "'.");
                }
            }
        }
        
        // SHA1
        hashPath  = fullRemotePath + DOT + SHA1;
        hashFile = getCacheFile(repositoryPath + DOT + SHA1);
        found = retreiveFileFromRemoteRepository(hashPath, proxy, hashFile);
        
        if (found) {
            try {
                verifyFile(SHA1, file, hashFile);
            }
            catch (NoSuchAlgorithmException e) {
                log.error(e);
                throw new ArtifactVerificationException(e);
            }
            finally {
                if (hashFile.exists() && !hashFile.delete()) {
                    log.warn("Unable to delete hash file '" + hashFile.getPath() + "'.");
                }
            }
        }
    }

    /**
     * Reads the expected digest from the first line of the hash file, trimmed, keeping only the
     * text before the first space, so 'abc123  lib-1.0.jar' yields 'abc123'. An empty hash file
     * skips the check. The comparison with the computed hex digest is exact, so letter case must
     * match.
     */
    private void verifyFile(String algorithm, File artifactFile, File hashFile)
            throws NoSuchAlgorithmException, IOException, ArtifactVerificationException {
        
        BufferedReader reader = null;
        String storedDigest = null;
        
        try {
            reader = new BufferedReader(new FileReader(hashFile));
            storedDigest = reader.readLine();
            if (storedDigest != null) {
                storedDigest = storedDigest.trim();
                if (storedDigest.indexOf(" ") > 0) {
                    String[] strings = storedDigest.split(" ");
                    storedDigest = strings[0];
                }
            }
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }

        if (storedDigest != null) {
            String computedDigest = DigestUtil.getHexDigest(artifactFile, algorithm);
            log.debug("storedDigest:" + storedDigest + " computedDigest:" + computedDigest);
            if (!ObjectUtils.equals(storedDigest, computedDigest)) {
                log.error("Digest File " + hashFile.getAbsolutePath() +
                    " failed for verifying artifactFile " +
                    artifactFile.getAbsolutePath());
                throw new ArtifactVerificationException();
            }
        }
    }

    /**
     * Metadata is always fetched from the remote repositories and never served from the cache
     * first, so LATEST, RELEASE and snapshot lookups see the current remote state.
     */
    private File retrieveMetadataFile(String repositoryPath)
            throws HttpException, IOException, PersistenceException,
            ArtifactVerificationException, InterruptedException {
        File result = retreiveFileFromRemoteRepositories(repositoryPath);

        return result;
    }

    /**
     * Artifacts are served from the cache when present and downloaded only on a miss, so a cached
     * file is never re-fetched.
     */
    private File retrieveArtifactFile(String repositoryPath)
            throws HttpException, IOException, PersistenceException,
            ArtifactVerificationException, InterruptedException {
        File result = retreiveFileFromCache(repositoryPath);
        if (result == null) {
            result = retreiveFileFromRemoteRepositories(repositoryPath);
        }
        return result;
    }

    /**
     * For org.example, lib, 1.0 and jar this gives org/example/lib/1.0/lib-1.0.jar.
     */
    private String getArtifactPath(String groupId, String artifactId,
            String version, String artifactType) {
        String result = getPathPrefix(groupId, artifactId) + SEPARATOR + version +
        SEPARATOR + artifactId + DASH + version + DOT + artifactType;
        return result;
    }

    private String getMetadataPath(String groupId, String artifactId) {
        String result = getPathPrefix(groupId, artifactId) + SEPARATOR +
        MAVEN_METADATA;
        return result;
    }

    /**
     * For version 1.0-SNAPSHOT this gives org/example/lib/1.0-SNAPSHOT/maven-metadata.xml.
     */
    private String getSnapshotMetadataPath(String groupId, String artifactId, String version) {
        String result = getPathPrefix(groupId, artifactId) + SEPARATOR +
        version + SEPARATOR + MAVEN_METADATA;
        return result;
    }

    private String getSnapshotArtifactPath(String groupId, String artifactId,
            String version, String snapshotVersion, String artifactType) {
        String result = getPathPrefix(groupId, artifactId) + SEPARATOR +
        version + SEPARATOR + artifactId + DASH + snapshotVersion + DOT +
        artifactType;
        return result;
    }
    
    /**
     * Replaces every occurrence of SNAPSHOT with timestamp-build; for example, 1.0-SNAPSHOT with
     * TS and 7 becomes 1.0-TS-7.
     */
    private String getSnapshotVersion(String versionId,
    String timestamp,
    int buildNumber) {
        String result = StringUtils.replace(versionId, SNAPSHOT, (timestamp + DASH + buildNumber));
        return result;
    }

    /**
     * Dots in the group id become directory separators, so org.example and lib give
     * org/example/lib.
     */
    private String getPathPrefix(String groupId, String artifactId) {
        String result = StringUtils.replace(groupId, DOT, SEPARATOR) + SEPARATOR + artifactId;
        return result;
    }

    /**
     * Writes a framed stream: a long file count (1, or 2 when the directory holds a digest file),
     * then for each file its name via writeUTF, its length as a long, and its bytes. The read lock
     * keeps a concurrent download from changing the directory mid-stream. The DataOutputStream is
     * not closed, which leaves outputStream open for the caller.
     */
    private void writeArtifactToStream(File artifactFile, OutputStream outputStream) throws IOException, InterruptedException {
        
        File directory = artifactFile.getParentFile();
        
        try {
            directoryAccessSynchronizer.beginReadAction(directory);
            
            DataOutputStream os = new DataOutputStream(outputStream);
    
            // Write the artifact
            File[] files = null;
            
            File digestFile = new File(directory, DigestUtil.getDigestFileName());
            if (digestFile.exists()) {
                files = new File[] { artifactFile, digestFile };
            }
            else {
                files = new File[] { artifactFile };
            }
            
            os.writeLong(files.length);
            
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                    
                os.writeUTF(file.getName());
                os.writeLong(file.length());
                
                FileUtils.writeFileToOutput(file, os);
            }
        }
        finally {
            directoryAccessSynchronizer.endReadAction(directory);
        }
    }
    
    /**
     * Runs GenerateDigestCommand over every file in baseDir, appending to the existing digest, but
     * only when server settings name a digest algorithm; otherwise it returns null. Any failure,
     * including loading the settings, becomes an IllegalStateException, which propagates out of
     * the download that triggered it.
     */
    private File generateDigestFile(File baseDir) {
        
        File result = null;
        try {
            GenerateDigestCommand digestCmd = null;
    
            // Get the Server Settings
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            boolean digestRequired = settings.getDigestAlgorithm() != null;
            if (digestRequired) {
                digestCmd = new GenerateDigestCommand(ParameterResolver.getSecurePropertyValues());
                digestCmd.setBaseDirPath(new SimplePath(baseDir.getAbsolutePath()));
                digestCmd.setIncludePatternArray(new String []{"*"});
                digestCmd.setDigestAlgorithm(settings.getDigestAlgorithm());
                digestCmd.setAppendToCurrentDigest(true);
            
                // Command output goes to the console only when debug logging is on.
                if (log.isDebugEnabled()) {
                    digestCmd.setStandardErr(System.err);
                    digestCmd.setStandardOut(System.out);
                }
                result = (File)digestCmd.execute(); 
            }
            
            return result;
        }
        catch (Exception e) {
            throw new IllegalStateException("Unable to generate digest file " + e.toString());
        }
    }
}
