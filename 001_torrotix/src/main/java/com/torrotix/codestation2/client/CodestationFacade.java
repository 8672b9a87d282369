/*
 * Moves artifact-set files between the local disk and the repository for one build life at a time.
 * Fetching looks the set up through the Codestation server and restores the build life from the
 * factory that matches its kind. It then streams each file into the first target directory while
 * computing its digest, copies it on to the other targets, and fails at the end if any digest
 * differed. Publishing walks a source directory, copies the chosen files into a temporary staging
 * directory, records Unix mode, owner and group in a special metadata file beside them, and hands
 * the staging directory to the repository helper. The only shared state is the settings fixed at
 * construction.
 */
package com.torrotix.codestation2.client;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetFactory;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.services.file.FileInfoService;
import com.torrotix.codestation2.client.exception.ArtifactsNotFoundException;
import com.torrotix.codestation2.client.exception.BuildLifeNotFoundException;
import com.torrotix.codestation2.client.exception.FileVerificationException;
import com.torrotix.codestation2.client.exception.ProjectInfoNotFoundException;
import com.torrotix.codestation2.client.filemetadata.FileMetadataWriter;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.codestation2.common.DependencyConfig;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.aggregate.PathFilter;
import com.torrotix.codestation2.common.artifactsetfilter.ArtifactSetFilter;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.BuildLifeArtifactSetInfoRequest;
import com.torrotix.codestation2.server.BuildLifeArtifactSetInfoResult;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.codestation2.server.CodestationServer;
import com.torrotix.codestation2.server.ProjectInfoRequest;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;

/**
 * Publishes and fetches the artifact sets of build lives. Build lives and sets are looked up
 * through the Codestation server (CodestationServer.getInstance()) and their files are read and
 * stored through the repository helper (CodestationRepositoryFileHelper.getInstance()), so it
 * works wherever those two are available. Relative directories are taken relative to the
 * working directory. Made by CodestationFacadeBuilder.
 */
public class CodestationFacade {
    /** the file, kept beside published files, carrying their Unix metadata */
    static final String SPECIAL_FILE_INFO_NAME = "...torrotix-special-file-info";

    /**
     * Each read in copy moves up to 65536 bytes (64 * 1024) before it is written and added to the
     * digest.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Logger log;
    private final File workingDir;
    private final boolean verbose;
    /**
     * When true, fetch never loads the digest properties, so copy gets no expected digest and no
     * file is checked.
     */
    private final boolean noVerify;
    private final boolean preserveTimestamps;
    /**
     * Governs both directions: fetch recreates directory entries in every target only when this is
     * set, and publishing stages matching directories only when this is set.
     */
    private final boolean includeDirsAndSymlinks;
    /**
     * Any of these three turns on reading POSIX attributes for each staged entry during
     * publishing; each one alone decides which part of the UnixPermissions entry is filled in.
     */
    private final boolean includePermissions;
    private final boolean includeOwner;
    private final boolean includeGroup;

    /**
     * Package-private, so callers get instances from CodestationFacadeBuilder.build(), which
     * refuses a null working directory; resolve depends on it being set.
     */
    CodestationFacade(Logger log, File workingDir, boolean verbose, boolean noVerify,
            boolean preserveTimestamps, boolean includeDirsAndSymlinks, boolean includePermissions,
            boolean includeOwner, boolean includeGroup) {
        this.log = log;
        this.workingDir = workingDir;
        this.verbose = verbose;
        this.noVerify = noVerify;
        this.preserveTimestamps = preserveTimestamps;
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
        this.includePermissions = includePermissions;
        this.includeOwner = includeOwner;
        this.includeGroup = includeGroup;
    }

    //**********************************************************************************************
    // fetching
    //**********************************************************************************************

    /**
     * Copies the files of an artifact set of a build life into each target directory.
     *
     * @param projectName the project name (used by the server's lookup when no life id is given)
     * @param profileId the AnthillPro profile, or null
     * @param codestationProjectId the codestation project, or null for an AnthillPro build life
     * @param buildLifeId the build life
     * @param setName the artifact set
     * @param targetDirs where the files go
     * @param includes ant patterns of the files to fetch; null for all
     * @param excludes ant patterns of files not to fetch; may be null
     * @param explicitExcludeFiles paths in the set (such as "lib/a.jar") not to fetch; may be null
     * @param preserveTimestamps true to give fetched files their stored modification times
     */
    public void retrieveArtifacts(String projectName, Long profileId, Long codestationProjectId,
            Long buildLifeId, String setName, String[] targetDirs, String[] includes,
            String[] excludes, String[] explicitExcludeFiles, boolean preserveTimestamps)
            throws Exception {
        // The server lookup turns the names and ids into a build life id, an artifact set id and
        // whether the life is a codestation build, which picks the factory in restoreLife.
        BuildLifeArtifactSetInfoResult info =
                lookupArtifactSet(projectName, profileId, codestationProjectId, buildLifeId, setName);
        CodestationCompatableBuildLife life = restoreLife(info.getBuildLifeId(), info.isCodestationBuild());
        CodestationCompatableArtifactSet set = ArtifactSetFactory.getInstance().restore(info.getArtifactSetId());

        // No extra path filter is applied here, and the timestamp choice comes from the parameter
        // rather than the field set by the builder.
        fetch(life, set, targetDirs, includes, excludes, null, explicitExcludeFiles, preserveTimestamps);
    }

    /**
     * Fetches the artifacts of every dependency of a build life that is to be resolved, each
     * artifact set into the directories its dependency configuration names.
     *
     * @param projectName the project of the build life
     * @param workflowName the workflow of the build life
     * @param buildLifeId the build life whose dependencies are fetched
     * @param setFilter chooses the artifact sets by name
     * @param fileFilter chooses the files of each set
     */
    public void retrieveAllDependencies(String projectName, String workflowName, Long buildLifeId,
            ArtifactSetFilter setFilter, ArtifactFilterSpecifier fileFilter) throws Exception {
        ProjectInfoRequest request = new ProjectInfoRequest();
        request.setProjectName(projectName);
        request.setWorkflowName(workflowName);
        request.setLifeId(buildLifeId);

        // A null answer means the build life has no project information, which stops the whole
        // retrieval before anything is fetched.
        ProjectInfo info = CodestationServer.getInstance().getProjectInfo(request);
        if (info == null) {
            throw new ProjectInfoNotFoundException("No project information for build life " + buildLifeId
                    + " of " + projectName + " - " + workflowName);
        }

        for (DependencyConfig config : info.getDependencyConfigs()) {
            // Dependencies not marked to resolve are skipped entirely.
            if (!config.isShouldResolve()) {
                continue;
            }
            CodestationCompatableBuildLife life =
                    restoreLife(config.getLifeId(), config.getCodestationProjectId() != null);

            for (String setName : config.getArtifactSetNames()) {
                if (!setFilter.matches(setName)) {
                    continue;
                }
                // The set is found by name in the dependency's project, so a set renamed or
                // removed since the dependency was set up comes back null and is only warned
                // about.
                CodestationCompatableArtifactSet set = life.getCodestationProject().getArtifactSet(setName);
                if (set == null) {
                    log.warn("Artifact set " + setName + " no longer exists in project "
                            + config.getProjectName() + "; skipping it");
                    continue;
                }

                // the delivery's own patterns narrow the files further
                PathFilter entryFilter = null;
                DependencyConfig.DependencyMapEntry entry = config.getEntryForArtifactSet(setName);
                // An entry with no include and no exclude patterns adds no filter, leaving only
                // the file filter's patterns to choose files.
                if (entry != null && (entry.getIncludes().length > 0 || entry.getExcludes().length > 0)) {
                    entryFilter = PathFilter.compile(entry.getIncludes(), entry.getExcludes(), true);
                }

                log.info("Retrieving " + setName + " of " + config.getProjectName()
                        + " build life " + config.getLifeId());
                // Here timestamps follow the preserveTimestamps field from the builder.
                fetch(life, set, config.getDirsForArtifactSet(setName), fileFilter.getIncludes(),
                        fileFilter.getExcludes(), entryFilter, null, preserveTimestamps);
            }
        }
    }

    private void fetch(CodestationCompatableBuildLife life, CodestationCompatableArtifactSet set,
            String[] targetDirs, String[] includes, String[] excludes, PathFilter extraFilter,
            String[] explicitExcludeFiles, boolean keepTimestamps) throws Exception {
        CodestationRepositoryFileHelper helper = CodestationRepositoryFileHelper.getInstance();
        // Checked first, so a life without this set fails before any target directory is created.
        if (!helper.hasBuildLifeArtifactSet(life, set)) {
            throw new ArtifactsNotFoundException("Build life " + life.getId() + " has no artifacts in set "
                    + set.getName());
        }

        // Repository file paths start with this directory; relativize strips it to get the path
        // inside the set.
        String basePath = helper.getBuildLifeArtifactSetDir(life, set).getPath();
        FileInfo[] files = helper.getBuildLifeArtifactSetArtifactFiles(life, set,
                emptyToNull(includes), emptyToNull(excludes));
        // Null digests make every expected value below null, which turns verification off for the
        // whole set.
        DigestProperties digests = noVerify ? null : helper.getBuildLifeArtifactSetDigestProperties(life, set);

        Set<String> skipped = new HashSet<String>();
        if (explicitExcludeFiles != null) {
            for (String path : explicitExcludeFiles) {
                // With a null base relativize only normalizes, so an exclude given as "\lib\a.jar"
                // becomes "lib/a.jar" and matches the path computed below.
                skipped.add(relativize(null, path));
            }
        }

        // The first target receives the stream from the repository and the others are filled by
        // copying that file, so each repository file is read once.
        File[] targets = new File[targetDirs.length];
        for (int i = 0; i < targetDirs.length; i++) {
            targets[i] = resolve(targetDirs[i]);
        }

        FileInfoService fileInfoService = FileInfoService.getInstance();
        List<File> failed = new ArrayList<File>();
        int count = 0;
        for (FileInfo file : files) {
            // For example, basePath "/repo/set" and file "/repo/set/lib/a.jar" give "lib/a.jar",
            // the key used for excludes, the entry filter and the digest lookup.
            String path = relativize(basePath, file.getPath());
            String name = file.getName();
            // The metadata file and the digest file are bookkeeping of the set and are never
            // fetched, whatever the patterns say.
            if (SPECIAL_FILE_INFO_NAME.equals(name) || DigestUtil.getDigestFileName().equals(name)
                    || skipped.contains(path) || (extraFilter != null && !extraFilter.matches(path))) {
                continue;
            }

            // Directories carry no content, so they are only created, and only when
            // includeDirsAndSymlinks is set, which keeps empty directories; otherwise parent
            // directories appear only as files need them.
            if (file.isDirectory()) {
                if (includeDirsAndSymlinks) {
                    for (File target : targets) {
                        mkdirs(new File(target, path));
                    }
                }
                continue;
            }

            // A file without a stored digest gets null and is copied unchecked.
            String expected = digests == null ? null : digests.getDigestInfo(path);
            File first = new File(targets[0], path);
            mkdirs(first.getParentFile());
            InputStream in = fileInfoService.getFileInfoAsStream(file);
            String actual;
            try {
                // The digest is computed in the same pass as the write, so verification costs no
                // second read.
                actual = copy(in, first, expected);
            }
            finally {
                in.close();
            }
            // Hex case may differ between the stored and computed values, hence the
            // case-insensitive compare; a mismatched file stays on disk and is collected so the
            // remaining files still get fetched.
            if (expected != null && actual != null && !expected.equalsIgnoreCase(actual)) {
                log.error("Digest mismatch for " + path + ": expected " + expected + " but was " + actual);
                failed.add(first);
            }

            // REPLACE_EXISTING lets a fetch overwrite files left in the other targets by an
            // earlier run.
            for (int i = 1; i < targets.length; i++) {
                File copy = new File(targets[i], path);
                mkdirs(copy.getParentFile());
                Files.copy(first.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Set after all copies are written, because both the stream copy and Files.copy
            // without COPY_ATTRIBUTES leave the current time.
            if (keepTimestamps) {
                for (File target : targets) {
                    new File(target, path).setLastModified(file.lastModified());
                }
            }
            if (verbose) {
                log.debug("Retrieved " + path);
            }
            count++;
        }

        log.info("Retrieved " + count + " file(s) of set " + set.getName() + " into "
                + Arrays.asList(targets));
        // Thrown only after every file is processed, naming each mismatched file in the first
        // target.
        if (!failed.isEmpty()) {
            throw new FileVerificationException("Retrieved files do not match their stored digests", failed);
        }
    }

    /**
     * Writes the stream to the file. With an expected digest of the form "ALGORITHM{hex}" the
     * content's digest is taken on the way and returned in the same form; otherwise null.
     */
    private String copy(InputStream in, File file, String expected) throws IOException {
        MessageDigest digest = null;
        if (expected != null) {
            // brace > 0 needs a non-empty algorithm name before the brace, so "SHA-256{ab12}"
            // selects SHA-256, while "{ab12}" or a value without the closing brace leaves digest
            // null and the file unchecked.
            int brace = expected.indexOf('{');
            if (brace > 0 && expected.endsWith("}")) {
                try {
                    digest = MessageDigest.getInstance(expected.substring(0, brace));
                }
                catch (NoSuchAlgorithmException e) {
                    // An unknown algorithm does not stop the copy; the file is still written and
                    // copy returns null, so it is never counted as a mismatch.
                    log.warn("Cannot verify " + file + ": unknown digest algorithm in " + expected);
                }
            }
        }

        // FileOutputStream truncates an existing file, so a re-fetch replaces old content rather
        // than appending to it.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (digest != null) {
                    digest.update(buf, 0, n);
                }
            }
        }
        finally {
            out.close();
        }
        // getAlgorithm returns the name passed to getInstance, so the result has the same shape as
        // the expected value, with lowercase hex from Hex.encodeHexString.
        return digest == null ? null : digest.getAlgorithm() + "{" + Hex.encodeHexString(digest.digest()) + "}";
    }

    //**********************************************************************************************
    // publishing
    //**********************************************************************************************

    /**
     * Publishes the chosen files below a directory into an artifact set of a build life. Files
     * keep their paths relative to that directory.
     *
     * @param projectName the project name (used by the server's lookup when no life id is given)
     * @param profileId the AnthillPro profile, or null
     * @param codestationProjectId the codestation project, or null for an AnthillPro build life
     * @param buildLifeId the build life
     * @param setName the artifact set
     * @param baseDir the directory the files are taken from
     * @param includes ant patterns of the files to publish; null for all
     * @param excludes ant patterns of files not to publish; may be null
     * @param preserveTimestamps true to keep the files' modification times
     */
    public void uploadArtifacts(String projectName, Long profileId, Long codestationProjectId,
            Long buildLifeId, String setName, String baseDir, String[] includes, String[] excludes,
            boolean preserveTimestamps) throws Exception {
        // This is the same lookup as for fetching: the server resolves the ids, then the life is
        // restored from the matching factory.
        BuildLifeArtifactSetInfoResult info =
                lookupArtifactSet(projectName, profileId, codestationProjectId, buildLifeId, setName);
        CodestationCompatableBuildLife life = restoreLife(info.getBuildLifeId(), info.isCodestationBuild());
        CodestationCompatableArtifactSet set = ArtifactSetFactory.getInstance().restore(info.getArtifactSetId());

        final File source = resolve(baseDir);
        // Checked before any staging directory exists, so a missing source leaves nothing to clean
        // up.
        if (!source.isDirectory()) {
            throw new FileNotFoundException("Directory " + source + " does not exist");
        }

        final PathFilter filter = PathFilter.compile(includes, excludes, true);
        // All selected files are first copied here so the repository receives one finished tree,
        // including the metadata file.
        final File staging = Files.createTempDirectory("codestation-upload").toFile();
        final List<TypedFile> metadata = new ArrayList<TypedFile>();
        final boolean wantMetadata = includePermissions || includeOwner || includeGroup;
        // A one-element array, because the anonymous visitor can only capture effectively final
        // locals but must still increment the count.
        final int[] count = { 0 };

        try {
            Files.walkFileTree(source.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The source root itself relativizes to "", which the length check skips so it
                    // is never staged as an entry.
                    String path = relativePath(source, dir);
                    if (path.length() > 0 && includeDirsAndSymlinks && filter.matches(path)) {
                        File copy = new File(staging, path);
                        mkdirs(copy);
                        // The staged directory keeps the source directory's modification time.
                        copy.setLastModified(attrs.lastModifiedTime().toMillis());
                        addMetadata(metadata, wantMetadata, dir, path, FileType.DIRECTORY);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String path = relativePath(source, file);
                    // walkFileTree does not follow links here, so a link arrives with its own
                    // attributes. Files.isRegularFile follows it, so dangling links and links to
                    // directories are skipped, while links to regular files are copied as their
                    // target's content.
                    if (attrs.isSymbolicLink() && !Files.isRegularFile(file)) {
                        log.warn("Skipping symbolic link " + path + ": it does not point to a regular file");
                        return FileVisitResult.CONTINUE;
                    }
                    // A source file with the metadata file's name is never staged, so it cannot
                    // replace the one generated below.
                    if (filter.matches(path) && !SPECIAL_FILE_INFO_NAME.equals(file.getFileName().toString())) {
                        File copy = new File(staging, path);
                        mkdirs(copy.getParentFile());
                        // COPY_ATTRIBUTES carries the modification time into staging.
                        Files.copy(file, copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                        addMetadata(metadata, wantMetadata, file, path, FileType.REGULAR);
                        if (verbose) {
                            log.debug("Publishing " + path);
                        }
                        count[0]++;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });

            // Written only when entries were collected, so publishing without permission, owner or
            // group settings, or on a non-POSIX file system, adds no metadata file.
            if (!metadata.isEmpty()) {
                FileMetadataWriter writer =
                        new FileMetadataWriter(new FileOutputStream(new File(staging, SPECIAL_FILE_INFO_NAME)));
                try {
                    for (TypedFile typedFile : metadata) {
                        writer.addEntry(typedFile);
                    }
                }
                finally {
                    writer.close();
                }
            }
        }
        catch (IOException e) {
            // If the walk or the metadata write fails, the partial staging tree is removed before
            // the exception is passed on.
            deleteTree(staging);
            throw e;
        }

        // Staged directories alone count only through their metadata entries; with neither files
        // nor metadata, the staging tree is dropped and the set is left untouched.
        if (count[0] == 0 && metadata.isEmpty()) {
            deleteTree(staging);
            log.warn("No files in " + source + " match the patterns; nothing published to set " + setName);
            return;
        }

        // the helper stores the staged files and then deletes the staging directory
        CodestationRepositoryFileHelper.getInstance().addBuildLifeArtifactSetFilesFromTempDirectory(
                CodestationClientAcquirer.createNew(), life, set, staging, null, preserveTimestamps);
        log.info("Published " + count[0] + " file(s) from " + source + " to set " + setName
                + " of build life " + life.getId());
    }

    private void addMetadata(List<TypedFile> metadata, boolean wanted, Path file, String path, FileType type) {
        // Adds one entry per staged file or directory, and only when metadata is wanted.
        if (!wanted) {
            return;
        }
        PosixFileAttributes attrs;
        try {
            attrs = Files.readAttributes(file, PosixFileAttributes.class);
        }
        catch (UnsupportedOperationException e) {
            // readAttributes throws UnsupportedOperationException when the file system has no
            // POSIX view, as on Windows, and the entry is then skipped without a warning.
            return;
        }
        catch (IOException e) {
            log.warn("Unable to read the permissions of " + file + ": " + e.getMessage());
            return;
        }
        // Parts not asked for are marked with -1 or null inside the UnixPermissions entry.
        int mode = includePermissions ? toMode(attrs.permissions()) : -1;
        String user = includeOwner ? attrs.owner().getName() : null;
        String group = includeGroup ? attrs.group().getName() : null;
        metadata.add(new TypedFile(path, type, null,
                Collections.singletonList(new UnixPermissions(mode, user, group))));
    }

    private static int toMode(Set<PosixFilePermission> perms) {
        // Builds the classic octal mode, with owner read as bit 8 down to others execute as bit 0;
        // for example rwxr-x--- sets bits 8, 7, 6, 5 and 3, giving 488, or 0750 in octal.
        int mode = 0;
        PosixFilePermission[] order = {
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE
        };
        for (int i = 0; i < order.length; i++) {
            if (perms.contains(order[i])) {
                mode |= 1 << (order.length - 1 - i);
            }
        }
        return mode;
    }

    //**********************************************************************************************
    // helpers
    //**********************************************************************************************

    private BuildLifeArtifactSetInfoResult lookupArtifactSet(String projectName, Long profileId,
            Long codestationProjectId, Long buildLifeId, String setName) throws Exception {
        // Every identifying field goes to the server as given, nulls included, and the server
        // decides which of them to use.
        BuildLifeArtifactSetInfoRequest request = new BuildLifeArtifactSetInfoRequest();
        request.setProjectName(projectName);
        request.setProfileId(profileId);
        request.setCodestationProjectId(codestationProjectId);
        request.setLifeId(buildLifeId);
        request.setSetName(setName);
        return CodestationServer.getInstance().getBuildLifeArtifactSetInfo(request);
    }

    private CodestationCompatableBuildLife restoreLife(Long lifeId, boolean codestationLife)
            throws PersistenceException, BuildLifeNotFoundException {
        CodestationCompatableBuildLife life;
        // The flag picks the factory, because codestation and AnthillPro build lives are restored
        // by different factories.
        if (codestationLife) {
            life = CodestationBuildLifeFactory.getInstance().restore(lifeId);
        }
        else {
            life = BuildLifeFactory.getInstance().restore(lifeId);
        }
        // A missing life becomes a BuildLifeNotFoundException here, so callers never see a null
        // life.
        if (life == null) {
            throw new BuildLifeNotFoundException("Build life " + lifeId + " not found");
        }
        return life;
    }

    private File resolve(String dir) {
        File file = new File(dir);
        // Absolute paths are used as given, and relative ones are taken under workingDir.
        return file.isAbsolute() ? file : new File(workingDir, dir);
    }

    /**
     * @return the path with '/' separators and no leading slash, relative to basePath when it
     *         starts with it
     */
    private static String relativize(String basePath, String path) {
        String result = path;
        // The base is removed as a string prefix; for example, base "C:\repo\set" and path
        // "C:\repo\set\lib\a.jar" leave "\lib\a.jar", then "/lib/a.jar", then "lib/a.jar".
        if (basePath != null && basePath.length() > 0 && result.startsWith(basePath)) {
            result = result.substring(basePath.length());
        }
        result = result.replace('\\', '/');
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    private static String relativePath(File base, Path path) {
        // Separators are turned into '/' so paths given to the filter and used as staging names
        // look the same on every platform.
        return base.toPath().relativize(path).toString().replace('\\', '/');
    }

    private static String[] emptyToNull(String[] patterns) {
        // An empty pattern array is passed on as null, the same as an absent one.
        return (patterns == null || patterns.length == 0) ? null : patterns;
    }

    private static void mkdirs(File dir) throws IOException {
        // An existing directory is accepted, and a failed mkdirs becomes an IOException instead of
        // a silent false.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create directory " + dir);
        }
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because File.delete cannot remove a non-empty directory, and failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
