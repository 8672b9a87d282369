/*
 * Builds a digest file for the files under a base directory and can then upload it over HTTP.
 * execute checks the base directory and prints the settings. It then lists the matching files,
 * hashes each one, and stores entries of the form algorithm{hex} through DigestProperties. Finally
 * it calls postDigestFile, which sends a multipart POST and follows redirects; each attempt goes
 * through doPost, which retries after I/O timeouts. The abort flag is checked before each file and
 * before storing, and an aborted run returns null.
 */
package com.torrotix.anthill3.command.crypto;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.ArrayUtil;
import com.torrotix.commons.util.http.TimeoutUtil;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class GenerateDigestCommand extends Command {
    private static final long serialVersionUID = 5559403219058291856L;
    /**
     * Caps how many POSTs the redirect loop in postDigestFile sends. After that many redirects the
     * loop ends with the last status code, which is then checked against the 2xx range.
     */
    private static final int MAX_REDIRECTS = 10;
    private static final Logger log = Logger.getLogger(GenerateDigestCommand.class);
    /**
     * Matches the digest file name at any depth. execute adds it to every exclude list so that
     * existing digest files are never hashed.
     */
    private final static String DIGEST_FILE_PATTERN = "**" + File.separator + DigestUtil.getDigestFileName();

    private String digestAlgorithm;
    private Path baseDirPath;
    /**
     * When true, an existing digest file in the base directory is not deleted before
     * DigestProperties is opened on that same path.
     */
    private boolean appendToCurrentDigest = false;

    private String[] includePatternArray = new String[0];
    private String[] excludePatternArray = new String[0];

    /**
     * When this is null, postDigestFile sends nothing and returns 200.
     */
    private URL digestSubmissionUrl;
    private String artifactStoragePath;
    private boolean followSymlinks = true;

    public GenerateDigestCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() 
        throws CommandException {
        // Declared outside the try so the finally block can null it. It also stays null, and is
        // returned as null, when no files are found.
        File digestFile = null;
        try {
            // The field starts null, so setBaseDirPath must be called before execute. This
            // IllegalStateException is wrapped into a CommandException by the generic catch below.
            if (baseDirPath == null) {
                throw new IllegalStateException("baseDirectory is null");
            }
            log.debug("Base directory: " + baseDirPath.getPathStr());

            File baseDir = baseDirPath.getPathFile();
            if (!baseDir.exists()) {
                throw new IllegalStateException("Base directory " + baseDir.getAbsolutePath() + " does not exist");
            }
            if (!baseDir.isDirectory()) {
                throw new IllegalStateException("Base directory path " + baseDir.getAbsolutePath() + " is not a directory");
            }

            StringBuilder includes = new StringBuilder();
            for (int i = 0; i < this.getIncludePatternArray().length; i++) {
                if (i != 0) {
                    includes.append(", ");
                }
                includes.append(this.getIncludePatternArray()[i]);
            }
            StringBuilder excludes = new StringBuilder();
            for (int i = 0; i < this.getExcludePatternArray().length; i++) {
                if (i != 0) {
                    excludes.append(", ");
                }
                excludes.append(this.getExcludePatternArray()[i]);
            }
            this.println("DigestAlgorithm:\t" + this.getDigestAlgorithm());
            this.println("Directory:\t" + baseDir);
            this.println("Includes:\t" + includes);
            this.println("Excludes:\t" + excludes);
            this.println();

            String baseDirPathName = this.baseDirPath.getPathStr();

            // Makes the directory absolute and adds a trailing separator so that appending the
            // file name works. For example, "/work/out" becomes "/work/out/", and the digest file
            // path becomes "/work/out/" plus the digest file name.
            File baseDirFile = new File(baseDirPathName).getAbsoluteFile();
            // make sure it ends in a separator
            baseDirPathName = baseDirFile.getAbsolutePath();
            if(!baseDirPathName.endsWith(File.separator)) {
                baseDirPathName += File.separator;
            }

            // add digest file exclusion to passed in excludes
            String[] excludePatternsOriginal = this.getExcludePatternArray();
            // Copies the excludes into an array one element longer, with DIGEST_FILE_PATTERN last.
            // Two user excludes give three entries. The getter returns a clone, so the field
            // itself is unchanged.
            String [] excludePatterns = new String[excludePatternsOriginal.length + 1];
            System.arraycopy(excludePatternsOriginal, 0, excludePatterns, 0, excludePatternsOriginal.length);
            excludePatterns[excludePatterns.length - 1] = DIGEST_FILE_PATTERN;

            FileListerBuilder builder = new FileListerBuilder(baseDirFile);
            if (this.getIncludePatternArray().length == 0) {
                String [] includePatterns = new String[] { "**/*" };
                builder.include(includePatterns);
            }
            else {
                builder.include(this.getIncludePatternArray());
            }
            builder.exclude(excludePatterns);
            builder.symlinks(this.isFollowSymlinks() ? FileListerBuilder.Symlinks.FOLLOW : FileListerBuilder.Symlinks.EXCLUDE);
            // Directories are excluded and permissions are not collected, so the list holds only
            // regular entries to hash.
            builder.directories(FileListerBuilder.Directories.EXCLUDE);
            builder.permissions(FileListerBuilder.Permissions.NONE);
            FileLister lister = builder.build();

            List<TypedFile> files = lister.list();

            // On an empty list, no digest file is created or deleted, and execute returns null.
            if (!files.isEmpty()) {
                this.println("Found " + files.size() + " files to generate digests");
                digestFile = new File(baseDirPathName + DigestUtil.getDigestFileName());
                // The old file is deleted only when not appending. If the delete fails, it is only
                // logged and the run continues with the old file in place.
                if (digestFile.exists() && !this.isAppendToCurrentDigest() && !digestFile.delete()) {
                    log.warn("Unable to delete file '" + digestFile.getPath() + "'.");
                }
                DigestProperties props = new DigestProperties(digestFile);

                for (TypedFile file : files) {
                    // An abort stops the loop at the next file. The store below is then skipped,
                    // so a partial digest is never written.
                    if (this.isAborted()) {
                        break;
                    }
                    // Resolves the lister's entry against the absolute base directory to get a
                    // real file to read.
                    File inFile = file.translate(baseDirFile);

                    // Don't digest the digest file!
                    if (DigestUtil.getDigestFileName().equals(inFile.getName())) {
                        continue;
                    }

                    String digestHex = DigestUtil.getHexDigest(inFile, this.getDigestAlgorithm());

                    // Prefixes the hex with the algorithm name, giving an entry like ALG{ab12...}.
                    // VerifyDigestCommand splits this form back into algorithm and hex.
                    digestHex = this.getDigestAlgorithm() + "{" + digestHex + "}";
                    log.info("Digest of " + file.path() + " --> [" + digestHex + "]");

                    props.setDigestInfo(inFile, digestHex);
                }

                if (!this.isAborted()) {
                    // The file is stored before it is uploaded. On a successful upload
                    // postDigestFile deletes it, so the File that is returned may no longer exist.
                    // An IOException from the upload reaches the generic catch.
                    props.store();
                    digestFile = digestFile.getAbsoluteFile();
                    this.println("Successfully created digest files");
                    this.postDigestFile(digestFile);
                }
            }
            else {
                this.println("No files found to generate digests");
            }
        }
        catch (NoSuchAlgorithmException e) {
            // Reported separately so the log shows which algorithm name was rejected.
            log.error("No such digest algorithm: " + this.getDigestAlgorithm(), e);
            throw new CommandException(e.getMessage(), e);
        }
        catch (Exception e) {
            log.error("Error generating digest files", e);
            throw new CommandException(e.getMessage(), e);
        }
        finally {
            // An abort noticed at this point, even one during the upload, makes execute return
            // null.
            if (this.isAborted()) digestFile = null;
        }

        return digestFile;
    }

    public int postDigestFile(File digestFile)
        throws IOException {

        // Stays 200 when no submission URL is set, so callers see success without any request
        // being made.
        int status = 200;

        if (this.getDigestSubmissionUrl() != null) {
            String url = this.getDigestSubmissionUrl().toString();

            DefaultHttpClient httpClient = this.getHttpClientFactory().newHttpClient();

            Charset utf8 = Charset.forName("UTF-8");

            // The form carries three parts: storeBase holds the storage directory, pathSeparator
            // holds the local File.separator, and the digest file is sent under its file name.
            String remoteStoragePath = this.getArtifactStorageDirectory();
            FormBodyPart storageBasePart = new FormBodyPart(
                    "storeBase", new StringBody(remoteStoragePath, utf8));

            FormBodyPart separatorPart = new FormBodyPart(
                    "pathSeparator", new StringBody(File.separator, utf8));

            FormBodyPart digestFilePart = new FormBodyPart(
                    DigestUtil.getDigestFileName(), new FileBody(digestFile));

            // The same three parts are reused for each request built after a redirect.
            HttpPost postMethod = this.getPostMethod(url, storageBasePart, separatorPart, digestFilePart);

            // Reset from the 200 default before any request is sent.
            status = 0;

            try {
                for (int i = 0; i < MAX_REDIRECTS; i++) {
                    HttpResponse response = this.doPost(httpClient, postMethod);

                    status = response.getStatusLine().getStatusCode();
                    Header lochdr = response.getFirstHeader("Location");
                    // Only 301, 302 and 307 with a Location header are followed. The old
                    // connection is released and a new POST is built for the Location value. Any
                    // other status, or a redirect without Location, ends the loop.
                    if ((status == 301 || status == 302 || status == 307) && lochdr != null) {
                        postMethod.releaseConnection();
                        url = lochdr.getValue();
                        postMethod = this.getPostMethod(url, storageBasePart, separatorPart, digestFilePart);
                    }
                    else {
                        break;
                    }
                }
            }
            finally {
                // Releases the last request's connection even when doPost throws.
                if (postMethod != null) {
                    postMethod.releaseConnection();
                }
            }

            if (status == 0) {
                throw new IOException("Too many redirects");
            }
            else if (status < 200 || status >= 300) {
                throw new IOException("Transfer failed with status: " + status);
            }
            else {
                // The local digest file is removed only after a 2xx response. If the delete fails,
                // it is only logged.
                if (!digestFile.delete()) {
                    log.warn("Failed to delete " + digestFile.getPath());
                }
            }
        }

        return status;
    }

    protected HttpResponse doPost(DefaultHttpClient httpClient, HttpPost postMethod) throws IOException {
        // With a retry count of 2, trials 0 and 1 retry and a third timeout is rethrown, giving up
        // to count+1 attempts. Only InterruptedIOException, which includes socket timeouts, is
        // retried; other IOExceptions propagate at once. The connection is released before each
        // retry.
        int timeoutRetryCount = TimeoutUtil.getTimeoutRetryCount();
        for (int trial = 0; true; trial++) {
            try {
                return httpClient.execute(postMethod);
            } catch (InterruptedIOException e) {
                postMethod.releaseConnection();
                if (trial >= timeoutRetryCount) {
                    throw e;
                }
            }
        }
    }

    protected HttpPost getPostMethod(String url,
            FormBodyPart storageBasePart, FormBodyPart separatorPart, FormBodyPart digestFilePart) {
        HttpPost postMethod = new HttpPost(url);

        // The auth header is set on every request this method builds, so redirected requests carry
        // it too.
        postMethod.addHeader(this.getAuthTokenHeaderName(), this.getAuthToken());

        // BROWSER_COMPATIBLE mode tells HttpClient's mime module to write the parts in the form a
        // browser would send.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart(storageBasePart);
        entity.addPart(separatorPart);
        entity.addPart(digestFilePart);

        postMethod.setEntity(entity);
        return postMethod;
    }

    /**
     * @return the baseDirPath
     */
    public Path getBaseDirPath() {
        return this.baseDirPath;
    }

    /**
     * @param baseDirPath the baseDirPath to set
     */
    public void setBaseDirPath(Path baseDirPath) {
        // Rejecting null here means the null check in execute only fires when this setter was
        // never called.
        if (baseDirPath == null) {
            throw new NullPointerException("baseDirectory is null");
        }
        this.baseDirPath = baseDirPath;
    }

    /**
     * @return the excludeArray
     */
    public String[] getExcludePatternArray() {
        // Returns a copy, so callers, including execute when it extends the excludes, cannot alter
        // the stored array.
        return this.excludePatternArray.clone();
    }

    /**
     * Sets the exclude array.
     * @param excludeArray the array of exclude patterns to set - copied in
     */
    public void setExcludePatternArray(String[] excludeArray) {
        this.excludePatternArray = ArrayUtil.copyNonNull(excludeArray, String.class);
    }

    /**
     * List overload. A null list becomes an empty array; otherwise the elements are copied into a
     * new array, so later changes to the list have no effect here.
     */
    public void setExcludePatterns(List<String> patterns) {
        if (patterns == null) {
            this.excludePatternArray = new String[0];
        }
        else {
            this.excludePatternArray = patterns.toArray(new String[patterns.size()]);
        }
    }

    /**
     * @return the includeArray
     */
    public String[] getIncludePatternArray() {
        return this.includePatternArray.clone();
    }

    /**
     * Sets the include array.
     * @param includeArray the array of include patterns to set - copied in
     */
    public void setIncludePatternArray(String[] includeArray) {
        this.includePatternArray = ArrayUtil.copyNonNull(includeArray, String.class);
    }

    public void setIncludePatterns(List<String> patterns) {
        if (patterns == null) {
            this.includePatternArray = new String[0];
        }
        else {
            this.includePatternArray = patterns.toArray(new String[patterns.size()]);
        }
    }

    /**
     * @return the digestAlgorithm
     */
    public String getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    /**
     * @param digestAlgorithm the digestAlgorithm to set
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        // This name is passed to DigestUtil.getHexDigest and also written as the prefix of each
        // digest entry.
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * @return the appendToCurrentDigest
     */
    public boolean isAppendToCurrentDigest() {
        return appendToCurrentDigest;
    }

    /**
     * @param appendToCurrentDigest the appendToCurrentDigest to set
     */
    public void setAppendToCurrentDigest(boolean appendToCurrentDigest) {
        this.appendToCurrentDigest = appendToCurrentDigest;
    }

    public URL getDigestSubmissionUrl() {
        return digestSubmissionUrl;
    }

    /**
     * Setting null turns the upload off.
     */
    public void setDigestSubmissionUrl(URL digestSubmissionUrl) {
        this.digestSubmissionUrl = digestSubmissionUrl;
    }

    public String getArtifactStorageDirectory() {
        return artifactStoragePath;
    }

    /**
     * Sent as the storeBase form field with each upload.
     */
    public void setArtifactStorageDirectory(String artifactStoragePath) {
        this.artifactStoragePath = artifactStoragePath;
    }

    public boolean isFollowSymlinks() {
        return followSymlinks;
    }

    public void setFollowSymlinks(boolean followSymlinks) {
        this.followSymlinks = followSymlinks;
    }
}
