/*
 * Stores and reads the files of artifact sets that belong to build lives on the server, under
 * per-set directories found through the path helper and resolved by VarService. Most operations
 * first build an Aggregate over the set directory. When it exists they work on its item table,
 * reader or writer; otherwise they use a directory-based variant that keeps plain files next to a
 * manifest file, a digest file and a special file-info file. Writers pick the directory layout
 * only when the set directory already exists without an aggregate, so a brand-new set is always
 * written as an aggregate. Every write takes an exclusive build-life lock and single-file lookups,
 * digest reads, listings and copies take a shared one, all released in finally blocks; after
 * abort(), most public methods throw IOException.
 */
package com.torrotix.codestation2.server;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetFactory;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.paths.CodestationPathHelper;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.codestation2.client.filemetadata.FileMetadataReader;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateReader;
import com.torrotix.codestation2.common.aggregate.AggregateWriter;
import com.torrotix.codestation2.common.aggregate.ItemTable;
import com.torrotix.codestation2.common.aggregate.PathFilter;
import com.torrotix.codestation2.common.manifest.ManifestProperties;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.archivers.ArchiveType;
import com.torrotix.codestation2.server.archivers.CodestationArtifactSetArchiverStream;
import com.torrotix.codestation2.server.locking.CodestationBuildLifeResource;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.codestation2.server.locking.CodestationRepositoryLockManagerFactory;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.locking.AutoReleaseLockPool;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.SimpleResourceRequest;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.LocalFileInfo;
import com.torrotix.devilfish.services.temp.TempFileService;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Helper class for Codestation Repository file
 * maintenance.
 *
 * All paths given are relative, and the classe will handle resolving to absolute paths.
 *
 *
 */
public class CodestationRepositoryFileHelperServer
    extends CodestationRepositoryFileHelper {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    protected final static Logger log = Logger.getLogger(CodestationRepositoryFileHelper.class.getName());

    /**
     * Binary unit sizes for the size-string methods: 1024, 1048576 and 1073741824 bytes. They are
     * doubles so dividing a long total keeps the fraction, e.g. 1536 / KB gives 1.5 rather than 1.
     */
    private static final double KB = 1024.0;
    private static final double MB = KB * KB;
    private static final double GB = KB * KB * KB;

    /**
     * When an artifact gets overwritten by a newer version of an artifact, the
     * newer version's timestamp is generally preserved.  If this value is set true,
     * the older version's timestamp will be used instead.
     */
    private static final boolean preserveOverwriteTimestamp = Boolean.getBoolean("com.torrotix.codestation2.preserveOverwriteTimestamp");

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final int tryLockTimeoutSeconds;
    /**
     * Both limits apply only to tryAcquireLock. The timeout bounds how long a try waits. The
     * auto-release minutes set when the pool frees a lock won by a try, unless acquireLock or
     * releaseLock unregisters it first.
     */
    private final int tryLockAutoReleaseMinutes;

    /**
     * Set by abort() and never cleared, so this instance refuses further work from then on. Most
     * public methods throw IOException("Aborted") on entry, the directory walks stop at their next
     * entry, and setLastModified throws as well.
     */
    private boolean aborted = false;


    /**
     * Reads both lock limits from system properties, defaulting to 5 minutes and 15 seconds. A
     * property that is set but not an integer makes Integer.parseInt throw NumberFormatException,
     * so the helper cannot be constructed.
     */
    public CodestationRepositoryFileHelperServer() {
        tryLockAutoReleaseMinutes = Integer.parseInt(System.getProperty( //
                "CodestationRepositoryFileHelperServer.tryLockAutoReleaseMinutes", "5"));

        tryLockTimeoutSeconds = Integer.parseInt(System.getProperty( //
                "CodestationRepositoryFileHelperServer.tryLockTimeoutSeconds", "15"));
    }


    /* (non-Javadoc)
     * @see com.torrotix.codestation2.server.CodestationRepositoryFileHelper#abort()
     */
    @Override
    public void abort() {
        // Only raises the flag; an operation already past its entry check continues until it next
        // reaches a check, such as the per-entry test in the directory walks or setLastModified.
        aborted = true;
    }


    /**
     * Finds the sets of a life by listing the subdirectories of the life's base directory and
     * treating each numeric directory name as a set id, which the artifact set factory restores.
     * Results pass through a HashSet, so duplicates collapse and the returned array has no defined
     * order.
     */
    @Override
    public CodestationCompatableArtifactSet[] getPopulatedBuildLifeArtifactSetList(
            CodestationCompatableBuildLife life)
            throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        HashSet<CodestationCompatableArtifactSet> artifactSetSet = new HashSet<CodestationCompatableArtifactSet>();

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        // A life without an id has no stored data and so no sets; this runs after the null check,
        // so a null life still throws.
        if (life.getId() == null) {
            return new CodestationCompatableArtifactSet[0];
        }


        // The path helper yields an unresolved path and VarService.resolve turns it into the
        // filesystem path. Every set path in this class is found with the same two steps.
        String rawRepoLifePath = CodestationPathHelper.getInstance()
                .getBasePath(life);
        String repoLifePath = VarService.getInstance().resolve(rawRepoLifePath);
        File repoLifeDir = new File(repoLifePath);
        // A new build life has no directory yet, and so no artifact sets.
        File[] lifeFileArray = repoLifeDir.exists() ? IO.listFiles(repoLifeDir) : new File[0];
        for (File element : lifeFileArray) {
            if (element.isDirectory()) {
                try {
                    // A directory named "1234" becomes set id 1234; a name such as "tmp" throws
                    // NumberFormatException and is skipped by the catch below.
                    Long id = Long.valueOf(element.getName());

                    CodestationCompatableArtifactSet set =
                        (CodestationCompatableArtifactSet) ArtifactSetFactory.getInstance().restore(id);

                    // An id with no stored artifact set restores to null and is left out.
                    if (set != null) {
                        artifactSetSet.add(set);
                    }
                }
                catch (NumberFormatException nfe) {
                    // ignore.
                }
            }
        }

        CodestationCompatableArtifactSet[] setArray = new CodestationCompatableArtifactSet[artifactSetSet.size()];
        artifactSetSet.toArray(setArray);

        return setArray;
    }


    /**
     * Answers only by whether the resolved set directory exists, so it behaves the same for both
     * layouts and never inspects the contents; an empty set directory still counts as present.
     */
    @Override
    public boolean hasBuildLifeArtifactSet(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set)
            throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        String rawRepoLifeSetPath = CodestationPathHelper.getInstance()
                .getSetPath(life, set);
        String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
        File repoLifeSetDir = new File(repoLifeSetPath);

        return repoLifeSetDir.exists();
    }


    /**
     * Returns one FileInfo per file and per directory in the set. The entries come from the
     * aggregate's item table when one exists, otherwise from a recursive listing of the set
     * directory.
     */
    @Override
    public FileInfo[] getBuildLifeArtifactSetFileInfo(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set)
            throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        // Every aggregate-aware method makes this same check; a set stored as plain files has no
        // aggregate, so the directory-based variant handles it.
        if (!aggr.exists()) {
            return oldGetBuildLifeArtifactSetFileInfo(life, set);
        }

        //
        // Enumerate the items:
        //

        boolean ahLife = (life instanceof BuildLife);
        long lifeId = life.getId();
        long setId = set.getId();

        List<FileInfo> infos = new ArrayList<FileInfo>();
        // A null filter returns the whole table; items whose type is neither DIRECTORY nor FILE
        // are skipped.
        ItemTable table = aggr.getTable(null);
        for (AggregateItem item : table) {
            int type = item.getType();
            if (type != AggregateItem.DIRECTORY &&
                    type != AggregateItem.FILE) {
                continue;
            }

            infos.add(new AggregateFileInfo(aggr, item.getMeta(), item.getLength(), ahLife, lifeId, setId, false));
        }

        return infos.toArray(new FileInfo[infos.size()]);
    }


    /**
     * This is how this function was implemented before the aggregate stream was introduced.
     */
    private FileInfo[] oldGetBuildLifeArtifactSetFileInfo(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        String rawRepoLifeSetPath = CodestationPathHelper.getInstance()
                .getSetPath(life, set);
        String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
        File repoLifeSetDir = new File(repoLifeSetPath);

        List<FileInfo> fileList = new ArrayList<FileInfo>();
        // A missing set directory yields an empty array rather than an error.
        if (repoLifeSetDir.exists()) {
            String[] fileArray = getFileArray(repoLifeSetDir,
                    new String[] { "**/*" }, new String[0]);

            for (String element : fileArray) {
                File newFile = new File(repoLifeSetDir, element);
                // getFileArray lists names first; this check drops any entry removed between that
                // listing and this loop.
                if (newFile.exists()) {
                    String unresolvedPath = rawRepoLifeSetPath + File.separator + element;
                    FileInfo fi = new LocalFileInfo(newFile, unresolvedPath, false);
                    fileList.add(fi);
                }
            }
        }

        FileInfo[] result = new FileInfo[fileList.size()];
        fileList.toArray(result);
        return result;
    }


    /**
     * Builds a LocalFileInfo for the set directory itself without checking that it exists.
     * getAggregate and the write methods take its absolute path as the set's storage directory.
     */
    @Override
    public FileInfo getBuildLifeArtifactSetDir(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        String rawRepoLifeSetPath = CodestationPathHelper.getInstance()
                .getSetPath(life, set);
        String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
        File repoLifeSetDir = new File(repoLifeSetPath);

        return new LocalFileInfo(repoLifeSetDir, rawRepoLifeSetPath, false);
    }


    /**
     * An aggregate set counts as hashed if any item carries a hash. A directory-based set counts
     * as hashed if the digest file exists in its set directory.
     */
    @Override
    public boolean isBuildLifeArtifactSetHashed(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            return oldIsBuildLifeArtifactSetHashed(life, set);
        }

        //
        // Get the items:
        //

        boolean isHashed = false;
        // Stops at the first item that has a hash; an empty table leaves the result false.
        for (AggregateItem i : aggr.getTable(null)) {
            if (i.getHash() != null) {
                isHashed = true;
                break;
            }
        }

        return isHashed;
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private boolean oldIsBuildLifeArtifactSetHashed(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        // A missing set directory is reported as not hashed.
        boolean isHashed = false;

        String rawRepoLifeSetPath = CodestationPathHelper.getInstance()
                .getSetPath(life, set);
        String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
        File repoLifeSetDir = new File(repoLifeSetPath);
        if (repoLifeSetDir.exists()) {
            File newFile = new File(repoLifeSetDir, DigestUtil.getDigestFileName());
            isHashed = newFile.exists();
        }

        return isHashed;
    }


    /**
     * Returns the set directory's modification time, which most write paths stamp through
     * setLastModified, or null when the directory does not exist.
     */
    @Override
    public Long getBuildLifeArtifactSetLastModified(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws IOException {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        String rawRepoLifeSetPath = CodestationPathHelper.getInstance()
                .getSetPath(life, set);

        String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
        File repoLifeSetDir = new File(repoLifeSetPath);
        if (repoLifeSetDir.exists()) {
            return Long.valueOf(repoLifeSetDir.lastModified());
        }
        else {
            return null;
        }
    }


    /**
     * Returns FileInfos for the items selected by include and exclude patterns. For an aggregate
     * they come from a compiled PathFilter over the table, and for the directory layout from
     * pattern matching over the set directory.
     */
    @Override
    public FileInfo[] getBuildLifeArtifactSetArtifactFiles(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String[] includes,
            String[] excludes)
            throws Exception {

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            return oldGetBuildLifeArtifactSetArtifactFiles(life, set, includes, excludes);
        }

        //
        // Enumerate the items:
        //

        boolean ahLife = (life instanceof BuildLife);
        long lifeId = life.getId();
        long setId = set.getId();

        List<FileInfo> infos = new ArrayList<FileInfo>();
        // The table applies the filter itself, so only matching items are enumerated here; null
        // include or exclude arrays are passed straight to PathFilter.compile.
        PathFilter filter = PathFilter.compile(includes, excludes, true);
        ItemTable table = aggr.getTable(filter);
        for (AggregateItem item : table) {
            int type = item.getType();
            if (type != AggregateItem.DIRECTORY &&
                    type != AggregateItem.FILE) {
                continue;
            }

            infos.add(new AggregateFileInfo(aggr, item.getMeta(), item.getLength(), ahLife, lifeId, setId, false));
        }

        return infos.toArray(new FileInfo[infos.size()]);
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private FileInfo[] oldGetBuildLifeArtifactSetArtifactFiles(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String[] includes,
            String[] excludes) throws Exception {

        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();

        String rawRepoLifeSetPath = CodestationPathHelper.getInstance()
                .getSetPath(life, set);

        String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
        // Canonicalized, so links and ".." segments in the resolved set path are collapsed before
        // the listing and before relative names are formed.
        File repoLifeSetDir = new File(repoLifeSetPath).getCanonicalFile();

        // with explicit includes, also include the digest file and the special file info
        String[] includesArray = includes;
        if ((includesArray == null) || (includesArray.length == 0)) {
            includesArray = new String[] { "**/*" };
        }
        else {
            String[] tempIncludesArray = new String[includesArray.length + 2];
            System.arraycopy(includesArray, 0, tempIncludesArray, 0, includesArray.length);
            tempIncludesArray[includesArray.length] = "**/" + DigestUtil.getDigestFileName();
            tempIncludesArray[includesArray.length + 1] = "**/...torrotix-special-file-info";
            includesArray = tempIncludesArray;
        }

        // A null exclude list means nothing is excluded.
        String[] excludesArray = excludes;
        if (excludesArray == null) {
            excludesArray = new String[0];
        }

        if (repoLifeSetDir.exists()) {
            String[] fileArray = getFileArray(repoLifeSetDir,
                    includesArray, excludesArray);

            // Unlike the unfiltered listing, entries are not rechecked for existence here.
            for (String element : fileArray) {
                File file = new File(repoLifeSetDir, element);
                String unresolvedPath = rawRepoLifeSetPath + File.separator + element;

                FileInfo fi = new LocalFileInfo(file, unresolvedPath, false);
                fileList.add(fi);
            }
        }

        FileInfo[] fileArray = new FileInfo[fileList.size()];
        fileList.toArray(fileArray);
        return fileArray;
    }


    /**
     * Sums the file sizes and formats the total in the largest unit it reaches, with at most two
     * fraction digits. For example, 1536 bytes is at least KB but below MB, so 1536 / 1024 = 1.5
     * and the result is "1.5 KB"; 500 bytes prints "500 bytes". The decimal separator follows the
     * default locale.
     */
    @Override
    public String getBuildLifeArtifactSetSizeString(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            return oldGetBuildLifeArtifactSetSizeString(life, set);
        }

        //
        // Enumerate the items:
        //

        long totalSize = 0;

        // Only FILE item lengths are summed; directory items add nothing.
        for (AggregateItem i : aggr.getTable(null)) {
            if (i.getType() == AggregateItem.FILE) {
                totalSize += i.getLength();
            }
        }

        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        format.setMaximumFractionDigits(2);

        String result;
        // Thresholds are tested largest first, so each total lands in exactly one unit; a total of
        // exactly 1024 prints as "1 KB".
        if (totalSize >= GB)
            result = format.format(totalSize / GB) + " GB";
        else if (totalSize >= MB)
            result = format.format(totalSize / MB) + " MB";
        else if (totalSize >= KB)
            result = format.format(totalSize / KB) + " KB";
        else
            result = format.format(totalSize) + " bytes";

        return result;
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private String oldGetBuildLifeArtifactSetSizeString(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        long totalSize = 0;

        String rawRepoLifeSetPath = CodestationPathHelper.getInstance()
                .getSetPath(life, set);
        String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
        File repoLifeSetDir = new File(repoLifeSetPath);

        // Counts every listed file except the digest file, using the platform separator in both
        // patterns. A missing set directory leaves the total at 0, giving "0 bytes".
        if (repoLifeSetDir.exists()) {
            String[] fileArray = getFileArray(repoLifeSetDir,
                    new String[] { "**" + File.separator + "*" },
                    new String[] { "**" + File.separator + DigestUtil.getDigestFileName() });
            
            for (String element : fileArray) {
                File newFile = new File(repoLifeSetDir, element);
                totalSize += newFile.length();
            }
        }

        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        format.setMaximumFractionDigits(2);

        String result;
        if (totalSize >= GB)
            result = format.format(totalSize / GB) + " GB";
        else if (totalSize >= MB)
            result = format.format(totalSize / MB) + " MB";
        else if (totalSize >= KB)
            result = format.format(totalSize / KB) + " KB";
        else
            result = format.format(totalSize) + " bytes";

        return result;
    }


    /**
     * Looks up a single file or directory by its path within the set under a shared lock. It
     * throws FileNotFoundException when the path is absent or names an item of another type.
     */
    @Override
    public FileInfo getBuildLifeArtifactSetFile(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String path)
            throws FileNotFoundException, Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null || set == null) {
            throw new IllegalArgumentException(
                    "A Build Life and an Artifact Set must be specified");
        }

        FileInfo fileInfo = null;

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            return oldGetBuildLifeArtifactSetFile(life, set, path);
        }

        //
        // Find the item:
        //

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            // Normalizes the caller's path to the table's key form: forward slashes, one leading
            // slash, no trailing slash. For example, lib\a.jar becomes "/lib/a.jar".
            path = sanitizePath(path);

            ItemTable table = aggr.getTable(null);
            AggregateItem item = table.get(path);
            // Missing items and items that are neither files nor directories get the same message,
            // so callers cannot tell the two apart.
            if (item == null) {
                throw new FileNotFoundException("file '" + path + "' not found for buildlife " + life.getId());
            }

            boolean ahLife = (life instanceof BuildLife);
            long lifeId = life.getId();
            long setId = set.getId();

            int type = item.getType();
            if (type != AggregateItem.DIRECTORY &&
                    type != AggregateItem.FILE) {
                throw new FileNotFoundException("file '" + path + "' not found for buildlife " + life.getId());
            }

            // This single-file lookup passes true as the last AggregateFileInfo argument, where
            // the listings pass false; the directory variant makes the same distinction for
            // LocalFileInfo.
            fileInfo =
                new AggregateFileInfo(aggr, item.getMeta(), item.getLength(), ahLife, lifeId, setId, true);
        }
        finally {
            // Released in finally, so a FileNotFoundException thrown above does not leave the
            // shared lock held.
            releaseLock(acquirer, life);
        }

        return fileInfo;
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private FileInfo oldGetBuildLifeArtifactSetFile(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String path)
            throws FileNotFoundException, Exception {

        FileInfo fileInfo = null;

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            String rawRepoConfigPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            String repoConfigPath = VarService.getInstance().resolve(rawRepoConfigPath);

            File setFile = new File(repoConfigPath);
            // The set directory must exist first; its absence gets a set-level message rather than
            // a file-level one.
            if (!setFile.exists()) {
                throw new FileNotFoundException("set '" + set.getName() + "' not found for buildlife " + life.getId());
            }

            File file = new File(setFile, path);
            // The resolved file must stay inside the set directory, so a path such as
            // "../other/a.jar" is reported as not found instead of reaching another set's files.
            if (!isWithinDirectory(setFile, file) || !file.exists()) {
                throw new FileNotFoundException("file '" + path + "' not found for buildlife " + life.getId());
            }

            // The absolute file is paired with the caller's relative path, not with the unresolved
            // set path that the listing methods use.
            file = file.getAbsoluteFile();

            fileInfo = new LocalFileInfo(file, path, true);
        }
        finally {
            releaseLock(acquirer, life);
        }

        return fileInfo;
    }


    /**
     * Builds the set's digest properties. For an aggregate they come from item hashes keyed by
     * relative path; for the directory layout the set's digest file is parsed, and a missing file
     * yields null.
     */
    @Override
    public DigestProperties getBuildLifeArtifactSetDigestProperties(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set)
            throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("The parameter life must be non-null.");
        }

        if (set == null) {
            throw new IllegalArgumentException("The parameter set must be non-null.");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            return oldGetBuildLifeArtifactSetDigestProperties(life, set);
        }

        //
        // Find the items:
        //

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        DigestProperties props;
        try {
            props = new DigestProperties();

            ItemTable table = aggr.getTable(null);
            for (AggregateItem i: table) {
                if (i.getType() != AggregateItem.FILE) {
                    continue;
                }

                // Files stored without a hash are left out, so the result may cover only part of
                // the set.
                String hash = i.getHash();
                if (hash != null) {
                    String path = i.getPath();
                    // Keys drop the aggregate's leading slash, so "/lib/a.jar" is stored as
                    // "lib/a.jar".
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }

                    props.setDigestInfo(path, hash);
                }
            }
        }
        finally {
            releaseLock(acquirer, life);
        }

        return props;
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private DigestProperties oldGetBuildLifeArtifactSetDigestProperties(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set)
            throws Exception {

        DigestProperties digestProps = null;
        String rawRepoConfigPath = null;

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            rawRepoConfigPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            String repoConfigPath = VarService.getInstance().resolve(rawRepoConfigPath);

            // The parser receives the set directory, the digest file's parent, together with the
            // stream.
            File file = new File(repoConfigPath, DigestUtil.getDigestFileName());
            file = file.getAbsoluteFile();

            // Opening the stream is what detects a missing digest file: the FileNotFoundException
            // is swallowed and the method returns null. The inner finally closes the stream even
            // when parsing fails.
            try {
                InputStream digestInput = IO.buffer(new FileInputStream(file));

                try {
                    digestProps = new DigestProperties(digestInput, file.getParentFile());
                }
                finally {
                    IO.closeNoThrow(digestInput);
                }
            }
            catch (FileNotFoundException swallow) {
                // no file
            }
        }
        finally {
            releaseLock(acquirer, life);
        }

        return digestProps;
    }


    /**
     * This returns the ManifestProperties for the file manifest.
     */
    private ManifestProperties oldGetBuildLifeArtifactSetManifestProperties(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set)
            throws Exception {

        ManifestProperties manifestProps = null;
        String rawRepoConfigPath = null;

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            rawRepoConfigPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            String repoConfigPath = VarService.getInstance().resolve(rawRepoConfigPath);

            // Loads the manifest file from the set directory under a shared lock; this is the same
            // file name that the directory-based writers keep up to date.
            File file = new File(repoConfigPath, ".ahs.manifest");
            manifestProps = new ManifestProperties(file);
        }
        finally {
            releaseLock(acquirer, life);
        }

        return manifestProps;
    }


    /**
     * For an aggregate this synthesizes a manifest in memory from the item table; for the
     * directory layout it loads the stored manifest file.
     */
    @Override
    public ManifestProperties getBuildLifeArtifactSetManifestProperties(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set)
            throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("The parameter buildLife must be non-null.");
        }

        if (set == null) {
            throw new IllegalArgumentException("The parameter artifactSet must be non-null.");
        }

        //
        // Use the new stream if we can:
        //

        ManifestProperties manifestProps = null;
        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            return oldGetBuildLifeArtifactSetManifestProperties(life, set);
        }

        //
        // Find the items:
        //

        ItemTable table = aggr.getTable(null);

        // Built with null arguments and never stored here; it is only filled from the table,
        // sorted and returned.
        manifestProps = new ManifestProperties(null, null);

        for (AggregateItem i: table) {
            if (i.getType() != AggregateItem.FILE) {
                continue;
            }

            // Each file becomes one entry with the keys the directory-based writers record.
            // file_name holds the aggregate path with its leading slash kept, size is rounded by
            // getNearestBytes, hash is the item hash or "Not Available", and last_modified is the
            // epoch-millisecond time as text.
            Map<String,String> props = new HashMap<String,String>();

            props.put("file_name", i.getPath());

            props.put("size",
                    FileUtils.getNearestBytes(i.getLength()));

            String hash = "Not Available";
            if (i.getHash() != null) {
                hash = i.getHash();
            }
            props.put("hash", hash);

            props.put("last_modified",
                    String.valueOf(i.getLastModified()));

            manifestProps.addFile(props);
        }

        // Sorted so the entry order does not depend on the order in which the table iterates.
        manifestProps.sort();
        return manifestProps;
    }


    /**
     * Wraps the set directory and the temp service's directory in an Aggregate, whose exists()
     * callers use to choose a layout. It goes through getBuildLifeArtifactSetDir, so it also
     * throws on abort or on a null life or set.
     */
    Aggregate getAggregate(CodestationCompatableBuildLife life, CodestationCompatableArtifactSet set) throws Exception {
        File permDir = new File(getBuildLifeArtifactSetDir(life, set).getAbsolutePath());
        File tempDir = TempFileService.getInstance().getTempDirectory();
        return new Aggregate(permDir, tempDir);
    }


    /**
     * Returns the relative paths of the set's files only, with directories excluded, under a
     * shared lock.
     */
    @Override
    public String[] listBuildLifeArtifactSetFiles(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null || set == null) {
            throw new IllegalArgumentException(
                    "A Build Life and a Configuration must be specified");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            return oldListBuildLifeArtifactSetFiles(life, set);
        }

        //
        // Enumerate file items:
        //

        List<String> fileList = new ArrayList<String>();

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            ItemTable table = aggr.getTable(null);
            for (AggregateItem i : table) {
                if (i.getType() != AggregateItem.FILE) {
                    continue;
                }

                String path = i.getPath();

                // The leading slash is stripped, so "/lib/a.jar" is returned as "lib/a.jar", the
                // relative form.
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                fileList.add(path);
            }
        }
        finally {
            releaseLock(acquirer, life);
        }

        return fileList.toArray(new String[fileList.size()]);
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private String[] oldListBuildLifeArtifactSetFiles(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {

        List<String> fileList = new ArrayList<String>();

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            String rawRepoConfigPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            String repoConfigPath = VarService.getInstance().resolve(rawRepoConfigPath);

            File repoSetBaseDir = new File(repoConfigPath);
            // A missing set directory is only logged, so the caller receives an empty array rather
            // than an exception.
            if (!repoSetBaseDir.exists()) {
                log.error("set '" + set.getName() + "' not found for buildlife " + life.getId());
            }
            else {
                DirectoryFileFilter filter = DirectoryFileFilter.getFilter(repoSetBaseDir);
                Iterator<File> itr = FileUtils.getDirectoryFiles(repoSetBaseDir,
                        filter);
                // The abort check on each entry stops a long walk early; the names collected so
                // far are still returned.
                while (itr.hasNext() && !aborted) {
                    File sourceFile = itr.next();
                    if (sourceFile.isDirectory()) {
                        continue;
                    }

                    String relName = FileUtils.getRelativeFileName(repoSetBaseDir,
                            sourceFile);

                    fileList.add(relName);
                }
            }
        }
        finally {
            releaseLock(acquirer, life);
        }

        return fileList.toArray(new String[fileList.size()]);
    }


    /**
     * Extracts every item of the set into destDir under a shared lock, creating directories as
     * needed. For the directory layout, each walked entry is copied from the set directory
     * instead.
     */
    @Override
    public void copyBuildLifeArtifactSetFilesToDirectory(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File destDir) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null || set == null) {
            throw new IllegalArgumentException(
                    "A Build Life and a Configuration must be specified");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            oldCopyBuildLifeArtifactSetFilesToDirectory(life, set, destDir);
            return;
        }

        //
        // Enumerate items:
        //

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            AggregateInputStream in;

            // A null filter reads every item. The reader yields one stream per item in sequence
            // and returns null at the end, which ends the loop.
            AggregateReader reader = aggr.openReader(null);
            try {
                while ((in = reader.read()) != null) {
                    try {
                        AggregateItem item = in.getItem();

                        File file = item.toFile(destDir);

                        // Files get their parent directories created before the copy, and
                        // directory items are created so empty directories survive. Any other item
                        // type matches no case and is read past without being written.
                        switch (item.getType()) {
                            case AggregateItem.FILE:
                                IO.mkdirs(file.getParentFile());
                                IO.copy(in, file);
                                break;
                            case AggregateItem.DIRECTORY:
                                IO.mkdirs(file);
                                break;
                        }
                    }
                    finally {
                        // Each item stream is closed in finally before the loop reads the next
                        // one, whatever happened during the copy.
                        in.close();
                    }
                }
            }
            finally {
                reader.close();
            }
        }
        finally {
            releaseLock(acquirer, life);
        }
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private void oldCopyBuildLifeArtifactSetFilesToDirectory(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File destDir) throws Exception {

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, false);

        try {
            String rawRepoConfigPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            String repoConfigPath = VarService.getInstance().resolve(rawRepoConfigPath);

            File repoSetBaseDir = new File(repoConfigPath);
            if (!repoSetBaseDir.exists()) {
                log.error("set '" + set.getName() + "' not found for buildlife " + life.getId());
            }
            else {
                DirectoryFileFilter filter = DirectoryFileFilter.getFilter(repoSetBaseDir);
                Iterator<File> itr = FileUtils.getDirectoryFiles(repoSetBaseDir,
                        filter);
                while (itr.hasNext() && !aborted) {
                    File sourceFile = itr.next();
                    String relName = FileUtils.getRelativeFileName(repoSetBaseDir, sourceFile);
                    // The destination mirrors the entry's relative name under destDir; the walk
                    // stops early on abort and leaves destDir partly filled.
                    File destFile = new File(destDir, relName);
                    IO.copy(sourceFile, destFile);
                }
            }
        }
        finally {
            releaseLock(acquirer, life);
        }
    }


    /**
     * Delegates with preserveTimeStamps off.
     */
    @Override
    public void addBuildLifeArtifactSetFilesFromDirectory(
            CodestationClientAcquirer client,
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File sourceBaseDir,
            File digestFile) throws Exception {

        addBuildLifeArtifactSetFilesFromDirectory(client, life, set, sourceBaseDir, digestFile, false);
    }


    /**
     * Copies rather than moves: the worker is called with useFileMoveWhenPossible false, so
     * sourceBaseDir is left in place.
     */
    @Override
    public void addBuildLifeArtifactSetFilesFromDirectory(
            CodestationClientAcquirer client,
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File sourceBaseDir,
            File digestFile,
            boolean preserveTimeStamps) throws Exception {

        addBuildLifeArtifactSetFilesFromDirectory(
                client,
                life,
                set,
                sourceBaseDir,
                digestFile,
                false,
                preserveTimeStamps);
    }

    @Override
    public void addBuildLifeArtifactSetFilesFromTempDirectory(
            CodestationClientAcquirer client,
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File sourceBaseDir,
            File digestFile) throws Exception {

        // Delegates with preserveTimeStamps off.
        addBuildLifeArtifactSetFilesFromTempDirectory(client, life, set, sourceBaseDir, digestFile, false);
    }


    @Override
    public void addBuildLifeArtifactSetFilesFromTempDirectory(
            CodestationClientAcquirer client,
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File sourceBaseDir,
            File digestFile,
            boolean preserveTimeStamps) throws Exception {

        // The worker may move files instead of copying them. The finally block deletes
        // sourceBaseDir and the digest file whether or not the add succeeded, so callers must not
        // reuse either.
        try {
            addBuildLifeArtifactSetFilesFromDirectory(
                    client,
                    life,
                    set,
                    sourceBaseDir,
                    digestFile,
                    true,
                    preserveTimeStamps);
        }
        finally {
            FileUtils.deleteFile(sourceBaseDir);
            // A digest file that cannot be deleted is only logged.
            if (digestFile != null && !digestFile.delete()) {
                log.warn("Failed to delete " + digestFile.getPath());
            }
        }
    }


    /**
     * Core of both public add paths. It chooses the layout, then writes every file and directory
     * below src into the aggregate under an exclusive lock held by the caller's client. Hashes
     * come from the digest file and Unix permissions from the special file-info file. After the
     * commit it stamps the set directory, and once the lock is released it asks the index service
     * to index the set.
     */
    private void addBuildLifeArtifactSetFilesFromDirectory(
            CodestationClientAcquirer client,
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File src,
            File digestFile,
            boolean useFileMoveWhenPossible,
            boolean preserveTimeStamps) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null || set == null) {
            throw new IllegalArgumentException(
                    "A Build Life and a Configuration Name must be specified");
        }

        //
        // Use the old stream if there's already data in the old format:
        //

        File setDir = new File(getBuildLifeArtifactSetDir(life, set).getAbsolutePath());
        Aggregate aggr = getAggregate(life, set);
        // Falls back to the directory layout only when the set directory already holds plain files
        // and no aggregate. A set with no directory yet is written as a new aggregate, and an
        // existing aggregate keeps receiving aggregate writes.
        if (setDir.isDirectory() && !aggr.exists()) {
            oldAddBuildLifeArtifactSetFilesFromDirectory(
                    client,
                    life,
                    set,
                    src,
                    digestFile,
                    useFileMoveWhenPossible,
                    preserveTimeStamps);

            return;
        }

        //
        // Add the data to the aggregate:
        //

        acquireLock(client, life, true);

        // The exclusive lock above uses the caller's client rather than a fresh acquirer. If that
        // client already holds the lock, for example from tryAcquireLock, acquireLock renews it
        // instead of waiting.
        try {
            // ok stays false until writer.close() returns, so any exception before that point
            // makes the finally call writer.abort() instead of leaving the writer open.
            boolean ok = false;

            AggregateWriter writer = aggr.openWriter();
            try {
                DigestProperties digestProps = null;
                // Without a digest file every item gets a null hash.
                if (digestFile != null) {
                    digestProps = new DigestProperties(digestFile);
                }

                File specialInfoFile = null;

                DirectoryFileFilter filter = DirectoryFileFilter.getFilter(src);
                // The digest file is excluded from the walk; its contents become item hashes
                // instead of an item of their own.
                filter.addExclude("**" + File.separator + DigestUtil.getDigestFileName());

                for (File file : getFilesAndDirs(src, filter)) {
                    // save off the special info file for later:
                    if ("...torrotix-special-file-info".equals(file.getName())) {
                        // Deferred because its permission entries apply to items that must already
                        // be in the writer's table; the file itself is never stored as an item.
                        specialInfoFile = file;
                        continue;
                    }

                    // Turns the file's path relative to src into the table key form, e.g.
                    // src/lib/a.jar becomes "/lib/a.jar".
                    String path = getPathForAggr(src, file);
                    String hash = null;
                    if (digestProps != null) {
                        // Digest entries are looked up by canonical file, so the digest file must
                        // describe the files at their current paths under src.
                        hash = digestProps.getDigestInfo(file.getCanonicalFile());
                    }

                    long lastModified = file.lastModified();
                    // With the overwrite-timestamp property set, an item already stored under this
                    // path keeps its earlier time; otherwise the source file's time is used.
                    if (preserveOverwriteTimestamp) {
                        AggregateItem item = writer.getTable().get(path);
                        if (item != null) {
                            lastModified = item.getLastModified();
                        }
                    }

                    AggregateItem item;

                    if (file.isFile()) {
                        BufferedInputStream in = IO.openInput(file);
                        try {
                            // Writes the file's bytes without a digest object; the hash comes from
                            // the digest file instead.
                            item = writer.write(AggregateItem.FILE, path, in, null);
                        }
                        finally {
                            in.close();
                        }
                    }
                    else {
                        // Directories are written as items without content, so empty directories
                        // are kept.
                        item = writer.write(AggregateItem.DIRECTORY, path, null, null);
                    }

                    // Hash and time are set on the returned item after its data is written and
                    // before the writer is closed.
                    item.setHash(hash);
                    item.setLastModified(lastModified);
                }

                // update the items with the special permissions from the file info file:
                if (specialInfoFile != null) {
                    BufferedInputStream in = IO.openInput(specialInfoFile);
                    try {
                        FileMetadataReader reader = new FileMetadataReader(in);
                        // Entries without Unix permissions are skipped, and so are paths that
                        // match no item. A missing leading slash is added to match the table keys,
                        // e.g. "bin/run.sh" becomes "/bin/run.sh".
                        while (reader.moveNext()) {
                            TypedFile file = reader.current();

                            UnixPermissions perms =
                                file.permissionView(UnixPermissions.class);
                            if (perms == null) {
                                continue;
                            }

                            String path = file.path();
                            if (!path.startsWith("/")) {
                                path = "/" + path;
                            }

                            AggregateItem item = writer.getTable().get(path);
                            if (item == null) {
                                continue;
                            }

                            item.setUnixUser(perms.getUser());
                            item.setUnixGroup(perms.getGroup());
                            item.setUnixMode(perms.getMode());
                        }
                    }
                    finally {
                        in.close();
                    }
                }

                // close() is the commit point; if it throws, ok is still false and the writer is
                // aborted.
                writer.close();
                ok = true;
            }
            finally {
                if (!ok) {
                    writer.abort();
                }
            }

            // The set directory is stamped only after a successful commit, while the exclusive
            // lock is still held.
            setLastModified(life, set, System.currentTimeMillis());
        }
        finally {
            releaseLock(client, life);
        }

        // Indexing runs only after the lock is released, and only when the index service is
        // enabled.
        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService
                    .getInstance();
            indexService.indexBuildLife(life, set);
        }
    }

    
    /**
     * Applies the same normalization as sanitizePath to the name of file relative to base:
     * backslashes become slashes, repeated slashes collapse, one leading slash is added and a
     * trailing slash is removed. For example, lib\ext\a.jar gives "/lib/ext/a.jar".
     */
    private String getPathForAggr(File base, File file) {
        String path = FileUtils.getRelativeFileName(base, file);
        path = path.replace('\\', '/');
        path = path.replaceAll("/+", "/");
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }


    /**
     * Wraps the filtered walk in an Iterable so it can drive a for-each loop; each call to
     * iterator() starts a fresh walk of src.
     */
    private Iterable<File> getFilesAndDirs(final File src, final DirectoryFileFilter filter) {
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return FileUtils.getFilteredDirectoryFilesAndDirectories(src, filter);
            }
        };
    }


    /**
     * Directory-layout counterpart of the add, under an exclusive lock. It copies or moves files
     * from sourceBaseDir into the set directory and keeps the manifest file, the digest file and
     * the special file-info file in step. When asked, it restores directory timestamps; it then
     * stamps the set and indexes it.
     */
    private void oldAddBuildLifeArtifactSetFilesFromDirectory(
            CodestationClientAcquirer client,
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            File sourceBaseDir,
            File digestFile,
            boolean useFileMoveWhenPossible,
            boolean preserveTimeStamps) throws Exception {

        acquireLock(client, life, true);

        try {
            CodestationPathHelper pathHelper = CodestationPathHelper
                    .getInstance();
            VarService varService = VarService.getInstance();
            String setPath = pathHelper.getSetPath(life, set);
            setPath = varService.resolve(setPath);
            
            File setDir = new File(setPath);
            
            // mkdirs returns false when the directory already exists, so this fails only if the
            // path still is not a directory afterwards.
            if (!setDir.mkdirs() && !setDir.isDirectory()) {
                throw new IOException("Unable to create directories for file '" + setDir + "'.");
            }

            File manifestFile = new File(setDir, ".ahs.manifest");
            
            // Loaded before any copying so new entries can be merged in and the manifest stored
            // once after the loop.
            ManifestProperties manifestProperties = new ManifestProperties(manifestFile);
            
            DirectoryFileFilter filter = DirectoryFileFilter
                    .getFilter(sourceBaseDir);

            // don't add the digest file to our artifact set
            filter.addExclude("**" + File.separator
                    + DigestUtil.getDigestFileName());

            DigestProperties digestProps = null;
            boolean hasDigest = false;

            Map<File, Long> dir2timestampMap = new HashMap<File, Long>();

            // Get new artifact digest/MD5 info
            if (digestFile != null && digestFile.exists()) {
                digestProps = new DigestProperties(digestFile);
                hasDigest = true;
            }

            // Check if there is an existing artifact set with no manifest file,
            // and create a manifest file if so and add all existing info to it
            if (setDir.exists() && !manifestFile.exists()) {
                // A set directory without a manifest gets one built from its current contents
                // first, so the stored manifest covers the existing entries as well as the new
                // ones. Hashes come from the set's digest file when it exists.
                File localDigestFile = new File(setDir, DigestUtil.getDigestFileName());
                DigestProperties localDigestProps = null;
                
                if (localDigestFile.exists()) {
                    localDigestProps = new DigestProperties(localDigestFile);
                }

                // get a file filter for the copied artifact set directory
                DirectoryFileFilter existingArtifactFilter = DirectoryFileFilter
                        .getFilter(setDir);

                // don't add the digest file to our artifact set
                existingArtifactFilter.addExclude("**" + File.separator + DigestUtil.getDigestFileName());

                Iterator<File> existingArtifactItr = getFilesAndDirs(setDir, existingArtifactFilter).iterator();

                while (existingArtifactItr.hasNext()) {
                    File existingArtifactFile = existingArtifactItr.next();

                    String existingArtifactRelativePath = FileUtils.getRelativeFileName(setDir,
                            existingArtifactFile);

                    // The walk returns directories as well as files, so each directory also
                    // becomes an entry, recorded with its own length().
                    Map<String, String> manifestFileInfo = new HashMap<String, String>();
                    manifestFileInfo.put("file_name",
                            existingArtifactRelativePath);
                    manifestFileInfo.put("size",
                            FileUtils.getNearestBytes(existingArtifactFile.length()));
                    String digestInfo = "Not Available";

                    if (localDigestProps != null) {
                        digestInfo = localDigestProps.getDigestInfo(existingArtifactFile.getCanonicalFile());
                    }

                    manifestFileInfo.put("hash", digestInfo);
                    manifestFileInfo.put("last_modified",
                            String.valueOf(existingArtifactFile.lastModified()));

                    manifestProperties.addFile(manifestFileInfo);
                }
            }

            File sourceSpecialFileInfo = null;

            // The walk over the source skips the digest file through the filter built above.
            Iterator<File> itr = getFilesAndDirs(sourceBaseDir, filter).iterator();
            while (itr.hasNext()) {
                File sourceFile = itr.next();

                // save off the special info file to be handled later
                if ("...torrotix-special-file-info".equals(sourceFile.getName())) {
                    // Held back and merged into the set's cumulative file-info file after the loop
                    // instead of being copied like a data file.
                    sourceSpecialFileInfo = sourceFile;
                    continue;
                }

                Map<String, String> manifestFileInfo = new HashMap<String, String>();
                String sourceFileRelativePath = FileUtils.getRelativeFileName(sourceBaseDir,
                        sourceFile);
                // The destination mirrors the source's relative path inside the set directory.
                File destinationFile = new File(setDir, sourceFileRelativePath);

                // if the sourceFile is an actual file add it's info to the manifest file
                if (sourceFile.isFile()) {
                    long sourceTimestamp = sourceFile.lastModified();
                    // lastModified() returns 0 when the destination does not exist yet, so 0 marks
                    // a new file in both timestamp checks below.
                    long destinationTimestamp = destinationFile.lastModified();
                    long manifestTimestamp = sourceTimestamp;

                    // With the overwrite property set and an existing destination, the manifest
                    // records the old file's time; otherwise it records the source time.
                    if (preserveOverwriteTimestamp && (destinationTimestamp != 0)) {
                        manifestTimestamp = destinationTimestamp;
                    }

                    manifestFileInfo.put("file_name", sourceFileRelativePath);
                    manifestFileInfo.put("size",
                            FileUtils.getNearestBytes(sourceFile.length()));

                    String digestInfo = "Not Available";
                    if (digestProps != null) {
                        digestInfo = digestProps.getDigestInfo(sourceFile.getCanonicalFile());
                    }

                    manifestFileInfo.put("hash", digestInfo);
                    manifestFileInfo.put("last_modified",
                            String.valueOf(manifestTimestamp));

                    // delete any existing file info as a previous digest property file may have been removed
                    manifestProperties.removeFile(manifestFileInfo);

                    manifestProperties.addFile(manifestFileInfo);

                    boolean renamed = false;

                    // A rename is tried only when moving is allowed; if it fails, for example
                    // across filesystems, the file is copied instead.
                    if (useFileMoveWhenPossible) {
                        renamed = sourceFile.renameTo(destinationFile);
                    }

                    if (!renamed) {
                        IO.copy(sourceFile, destinationFile);
                    }

                    // restore the timestamp of the old version of the artifact if requested
                    if ((preserveOverwriteTimestamp) && (destinationTimestamp != 0)) {
                        // The overwrite rule takes precedence: an existing destination gets its
                        // previous time back, and only otherwise does a requested source timestamp
                        // apply. Failures are logged, not thrown.
                        if (!destinationFile.setLastModified(destinationTimestamp)) {
                            log.warn("Failed to set the last-modified time of file "
                                    + destinationFile.getPath());
                        }
                    }
                    else if (preserveTimeStamps) {
                        if (!destinationFile.setLastModified(sourceTimestamp)) {
                            log.warn("Failed to set the last-modified time of file "
                                    + destinationFile.getPath());
                        }
                    }
                }
                else if (!destinationFile.exists()) {
                    // if the destinationFile does not already exist create all directories necessary
                    if (!destinationFile.mkdirs()) {
                        // A directory that cannot be created is only logged, and its timestamp is
                        // not recorded, so it is not restored later.
                        log.warn("Unable to create directories for '"
                                        + destinationFile.getPath() + "'.");
                    }
                    else {
                        // New and existing directories both record the source time. It is applied
                        // after the loop because copying files into a directory changes that
                        // directory's modification time.
                        dir2timestampMap.put(destinationFile, sourceFile.lastModified());
                    }
                }
                else {
                    // save the last modified time of the source directory for later
                    // restoration after files are copied.
                    dir2timestampMap.put(destinationFile, sourceFile.lastModified());
                }
            }

            // store the manifest file containing modified and information for all added files
            manifestProperties.store();

            // append the special permissions info file to the cumulative special file info file
            if (sourceSpecialFileInfo != null) {
                File destinationSpecialFileInfo =
                        new File(setDir, "...torrotix-special-file-info");

                // Merges into an existing file-info file, or moves or copies the new one when the
                // set has none yet.
                appendSpecialFileInfo(sourceSpecialFileInfo, destinationSpecialFileInfo, useFileMoveWhenPossible);
            }

            // restore the last-modified time of all copied directories to the time
            // of each directories source directory
            if (preserveTimeStamps) {
                // Runs only after every file is in place, so no later copy in this method disturbs
                // the restored directory times.
                Iterator<Map.Entry<File, Long>> entryIterator = dir2timestampMap.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<File, Long> entry = entryIterator.next();

                    File entryKey = entry.getKey();
                    if (!entryKey.setLastModified(entry.getValue().longValue())) {
                        log.warn("Failed to set last-modified time of file " + entryKey.getPath());
                    }
                }
            }

            if (hasDigest) {
                // Set the digest property info for the new set files

                DigestProperties localDigestProps = new DigestProperties(new File(
                        setDir, DigestUtil.getDigestFileName()));

                // Merges the supplied digest entries into the set's existing digest file and
                // stores the result.
                localDigestProps.addAllProperties(digestProps);

                localDigestProps.store();
            }

            setLastModified(life, set, System.currentTimeMillis());
        }
        finally {
            releaseLock(client, life);
        }

        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService
                    .getInstance();
            indexService.indexBuildLife(life, set);
        }
    }


    /**
     * Stores one file read from a stream at fileName within the set under an exclusive lock,
     * hashing it with the server's configured digest algorithm when one is set. The caller keeps
     * ownership of the stream.
     */
    @Override
    public void addBuildLifeArtifactSetInputStream(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String fileName,
            InputStream inputStream) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life and a Set must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("A Build Life and a Set must be specified");
        }

        //
        // Use the old stream if there's already data in the old format:
        //

        File setDir = new File(getBuildLifeArtifactSetDir(life, set).getAbsolutePath());
        Aggregate aggr = getAggregate(life, set);
        // Follows the same layout rule as the directory add: only an existing plain set directory
        // without an aggregate uses the directory layout.
        if (setDir.isDirectory() && !aggr.exists()) {
            oldAddBuildLifeArtifactSetInputStream(life, set, fileName, inputStream);
            return;
        }

        //
        // Add the input stream to the aggregate:
        //

        String path = sanitizePath(fileName);
        // relName drops the leading slash from the sanitized key for the index service, e.g.
        // "/lib/a.jar" becomes "lib/a.jar".
        String relName = path.substring(1);

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, true);

        try {
            boolean ok = false;

            AggregateWriter writer = aggr.openWriter();
            try {
                ServerSettings settings = ServerSettingsFactory.getInstance().restore();

                MessageDigest dig = null;

                // A null algorithm means no digest object is passed to the writer. An unknown name
                // makes MessageDigest.getInstance throw NoSuchAlgorithmException, which aborts the
                // writer.
                String alg = settings.getDigestAlgorithm();
                if (alg != null) {
                    dig = MessageDigest.getInstance(alg);
                }

                AggregateItem item = writer.write(AggregateItem.FILE, path, inputStream, dig);
                // Stream data carries no file time, so the item is stamped with the current time.
                item.setLastModified(System.currentTimeMillis());

                writer.close();
                ok = true;
            }
            finally {
                if (!ok) {
                    writer.abort();
                }
            }

            setLastModified(life, set, System.currentTimeMillis());
        }
        finally {
            releaseLock(acquirer, life);
        }

        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.indexArtifact(life, set, relName);
        }
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private void oldAddBuildLifeArtifactSetInputStream(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String fileName,
            InputStream inputStream) throws Exception {

        // Declared outside the try so the indexing step after the lock release can use it; any
        // throw before it is assigned also skips the indexing.
        String relName;

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, true);

        try {
            String rawPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            String baseSetDirPath = VarService.getInstance().resolve(rawPath);

            long total = 0;
            // The manifest is loaded before the write so that the old entry can be dropped and the
            // new one added in a single store.
            ManifestProperties manProps =
                new ManifestProperties(new File(baseSetDirPath, ".ahs.manifest"));

            // The name is appended to the set path, so a fileName with ".." segments is checked by
            // isWithinDirectory and rejected with IOException if it leaves the set directory.
            File fNew = new File(baseSetDirPath + File.separator + fileName);
            if (!isWithinDirectory(new File(baseSetDirPath), fNew)) {
                throw new IOException("File '" + fileName + "' is outside of the artifact set directory.");
            }

            relName = FileUtils.getRelativeFileName(new File(baseSetDirPath), fNew);
            // An existing file's manifest entry is removed first, so the entry added after writing
            // is the only one.
            if (fNew.exists()) {
                // if the file already exists in our manifest properties, remove it
                manProps.removeFile(relName);
            }

            // Here a failure to create parent directories throws, unlike the file-copy variant,
            // which only logs it.
            if (!(fNew.getParentFile().exists()) && !fNew.getParentFile().mkdirs()) {
                throw new IOException("Unable to create parent directories for file '"
                                        + fNew.getPath() + "'.");
            }

            OutputStream outs = new FileOutputStream(fNew);
            try {
                // Copies in 4096-byte chunks, counting the bytes so the manifest size reflects
                // what was actually written.
                byte[] buf = new byte[4096];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outs.write(buf, 0, len);
                    total += len;
                }
            }
            finally {
                try {
                    // A close failure is logged rather than thrown, so the digest and manifest are
                    // still updated.
                    outs.close();
                }
                catch (IOException e) {
                    log.error("Unable to close output stream: " + e.getMessage(), e);
                }
            }

            // add the new files info to the manifest file info
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();

            String digestAlg = settings.getDigestAlgorithm();
            String hash = "Not Available";

            if (digestAlg != null) {
                DigestProperties properties = new DigestProperties(new File(
                        baseSetDirPath, DigestUtil.getDigestFileName()));

                // Recorded as the algorithm name wrapping the hex digest, e.g. "SHA-256{" plus the
                // hex plus "}"; the same string goes into the manifest.
                hash = digestAlg + "{"
                        + DigestUtil.getHexDigest(fNew, digestAlg)
                        + "}";
                
                properties.setDigestInfo(fNew, hash);

                properties.store();
            }

            // The parent directory is the set directory when fileName has no subdirectory; its
            // time is set to now after the manifest is stored.
            File f = fNew.getParentFile();

            // if we had an older version of the file it would have already been removed by this point
            manProps.addFile(
                    relName,
                    FileUtils.getNearestBytes(total),
                    hash,
                    String.valueOf(fNew.lastModified()));

            manProps.store();
            if (!f.setLastModified(System.currentTimeMillis())) {
                log.warn("Unable to set last modified time of file '"
                                + f.getPath() + "'.");
            }
        }
        finally {
            releaseLock(acquirer, life);
        }

        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService
                    .getInstance();
            indexService.indexArtifact(life, set, relName);
        }
    }



    /**
     * Copies a local file into the set at subDir plus the file's name, keeping that name. For
     * aggregates the file's modification time is kept too.
     */
    @Override
    public void addBuildLifeArtifactSetFile(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String subDir,
            File file) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life and a Set must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("A Build Life and a Set must be specified");
        }

        //
        // Use the old stream if there's already data in the old format:
        //

        File setDir = new File(getBuildLifeArtifactSetDir(life, set).getAbsolutePath());
        Aggregate aggr = getAggregate(life, set);
        if (setDir.isDirectory() && !aggr.exists()) {
            oldAddBuildLifeArtifactSetFile(life, set, subDir, file);
            return;
        }

        //
        // Add the file to the aggregate:
        //

        String path = sanitizePath((subDir != null ? subDir + "/" : "") + file.getName());
        // A null subDir puts the file at the set root. For example, subDir lib\ext with a.jar
        // sanitizes to "/lib/ext/a.jar", giving relName "lib/ext/a.jar".
        String relName = path.substring(1);

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, true);

        try {
            boolean ok = false;

            AggregateWriter writer = aggr.openWriter();
            try {
                // Starts from the source file's time; with the overwrite property set, an item
                // already stored under this path keeps its earlier time instead.
                long lastModified = file.lastModified();
                if (preserveOverwriteTimestamp) {
                    AggregateItem item = writer.getTable().get(path);
                    if (item != null) {
                        lastModified = item.getLastModified();
                    }
                }

                ServerSettings settings = ServerSettingsFactory.getInstance().restore();

                MessageDigest dig = null;

                String alg = settings.getDigestAlgorithm();
                if (alg != null) {
                    dig = MessageDigest.getInstance(alg);
                }

                // Read through a buffered stream that is closed whether or not the write succeeds.
                BufferedInputStream in = IO.openInput(file);
                try {
                    AggregateItem item = writer.write(AggregateItem.FILE, path, in, dig);
                    item.setLastModified(lastModified);
                }
                finally {
                    in.close();
                }

                writer.close();
                ok = true;
            }
            finally {
                if (!ok) {
                    writer.abort();
                }
            }

            setLastModified(life, set, System.currentTimeMillis());
        }
        finally {
            releaseLock(acquirer, life);
        }

        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.indexArtifact(life, set, relName);
        }
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private void oldAddBuildLifeArtifactSetFile(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String subDir,
            File file) throws Exception {

        String relName;

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, true);

        try {
            String rawPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            String baseSetDirPath = VarService.getInstance().resolve(rawPath);

            String targetDir = baseSetDirPath;
            // The manifest lives at the set root even when the file goes into a subdirectory.
            ManifestProperties manProps =
                new ManifestProperties(new File(targetDir, ".ahs.manifest"));

            if (subDir != null) {
                targetDir = targetDir + File.separator + subDir;
            }

            File fNew = new File(targetDir, file.getName());
            // subDir is appended to the set path, so a subDir with ".." segments that leaves the
            // set directory is rejected with IOException.
            if (!isWithinDirectory(new File(baseSetDirPath), fNew)) {
                throw new IOException("File '" + fNew.getPath() + "' is outside of the artifact set directory.");
            }

            // Taken before the copy; 0 means there was no earlier file, which turns off the
            // timestamp restore below.
            long fNewTimestamp = fNew.lastModified();
            relName = FileUtils.getRelativeFileName(new File(baseSetDirPath), fNew);

            // A failure to create parent directories is only logged here.
            if (!(fNew.getParentFile().exists()) && !fNew.getParentFile().mkdirs()) {
                log.warn("Unable to create parent directories for file '"
                                + fNew.getPath() + "'.");
            }

            if (fNew.exists()) {
                // if the file already exists in our manifest properties, remove it
                manProps.removeFile(relName);
            }

            // The copy runs before hashing, so the digest describes the stored file rather than
            // the source.
            IO.copy(file, fNew);
            if (preserveOverwriteTimestamp && (fNewTimestamp != 0)) {
                if (!fNew.setLastModified(fNewTimestamp)) {
                    log.warn("Failed to set the last-modified time of file" + fNew.getPath());
                }
            }

            // add the new file to the manifest file info
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();

            String hash = "Not Available";
            String digestAlg = settings.getDigestAlgorithm();
            if (digestAlg != null) {
                DigestProperties properties = new DigestProperties(new File(
                        baseSetDirPath, DigestUtil.getDigestFileName()));

                hash = digestAlg + "{" + DigestUtil.getHexDigest(fNew, digestAlg) + "}";
                properties.setDigestInfo(fNew, hash);

                properties.store();
            }

            // The manifest time is read after any restore, so it matches the time on disk.
            manProps.addFile(
                    relName,
                    FileUtils.getNearestBytes(fNew.length()),
                    hash,
                    String.valueOf(fNew.lastModified()));

            manProps.store();

            setLastModified(life, set, System.currentTimeMillis());
        }
        finally {
            releaseLock(acquirer, life);
        }

        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.indexArtifact(life, set, relName);
        }
    }


    /**
     * Removes one path from the set under an exclusive lock; a null path is rejected together with
     * a null life or set.
     */
    @Override
    public void deleteBuildLifeArtifactSetFile(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String path) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null || set == null || path == null) {
            throw new IllegalArgumentException(
                    "A Build Life and a Configuration Name must be specified");
        }

        //
        // Use the new stream if we can:
        //

        Aggregate aggr = getAggregate(life, set);
        if (!aggr.exists()) {
            oldDeleteBuildLifeArtifactSetFile(life, set, path);
            return;
        }

        //
        // Delete the item from the aggregate:
        //


        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, true);

        try {
            path = sanitizePath(path);

            // Deletes by the normalized key, so "lib/a.jar" removes "/lib/a.jar".
            aggr.delete(path);

            setLastModified(life, set, System.currentTimeMillis());
        }
        finally {
            releaseLock(acquirer, life);
        }
    }


    /**
     * This is how this was implemented before the aggregate stream was introduced.
     */
    private void oldDeleteBuildLifeArtifactSetFile(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            String path) throws Exception {

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, true);

        try {
            String baseSetDirPath = CodestationPathHelper.getInstance()
                    .getSetPath(life, set);
            baseSetDirPath = VarService.getInstance().resolve(baseSetDirPath);

            File manifestFile = new File(baseSetDirPath, ".ahs.manifest");
            ManifestProperties manProps = new ManifestProperties(manifestFile);
            File digestFile = new File(baseSetDirPath, DigestUtil.getDigestFileName());

            // Paths that resolve outside the set directory are skipped without an error, yet the
            // set's timestamp is still updated.
            File targetFile = new File(baseSetDirPath + File.separator + path);

            if (isWithinDirectory(new File(baseSetDirPath), targetFile)) {
                // Deletes the file, then drops its manifest entry by the caller's path and its
                // digest entry by the file; the digest file is rewritten only if it already
                // exists.
                FileUtils.deleteFile(targetFile);

                // remove the file from the manifest file info
                manProps.removeFile(path);
                manProps.store();

                if (digestFile.exists()) {
                    DigestProperties properties = new DigestProperties(digestFile);

                    properties.removeDigestInfo(targetFile);

                    properties.store();
                }
            }
            setLastModified(life, set, System.currentTimeMillis());
        }
        finally {
            releaseLock(acquirer, life);
        }
    }


    /**
     * Deletes the life's whole base directory, and with it every artifact set, under an exclusive
     * lock; a missing directory is a no-op.
     */
    @Override
    public void deleteBuildLifeFiles(
            CodestationCompatableBuildLife life) throws Exception {

        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException(
                    "A Build Life and a Configuration Name must be specified");
        }

        CodestationClientAcquirer acquirer = CodestationClientAcquirer.createNew();

        acquireLock(acquirer, life, true);
        try {
            VarService vs = VarService.getInstance();

            CodestationPathHelper pathHelper = CodestationPathHelper
                    .getInstance();
            String baseArtifactPathScript = pathHelper.getBasePath(life);
            String artifactPathStr = vs.resolve(baseArtifactPathScript);

            File artifactPath = new File(artifactPathStr);
            if (artifactPath.exists()) {
                FileUtils.deleteFile(artifactPath);
            }
        }
        finally {
            releaseLock(acquirer, life);
        }
    }


    /**
     * Blocks until the lock manager grants the requested shared or exclusive lock on the life. If
     * the client already holds the resource, it does not wait. Instead it removes all of that
     * client's locks from the auto-release pool, so a lock won by tryAcquireLock stops expiring
     * and must be released by the caller.
     */
    @Override
    public void acquireLock(CodestationClientAcquirer client, CodestationCompatableBuildLife life, boolean exclusive)
    throws InterruptedException {
        Resource resource = new CodestationBuildLifeResource(life);
        ResourceRequest request = new SimpleResourceRequest(System.currentTimeMillis(), resource, exclusive);

        String mode = (exclusive ? "exclusive" : "shared");

        if (log.isDebugEnabled()) {
            log.debug("acquireLock() waiting for " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                    + life.getId() + " by client " + client.getClientId());
        }

        // The check takes no mode, so an existing hold is renewed as it is rather than requested
        // again in the new mode.
        if (!getLockManager().isResourceAcquired(client, resource)) {
            getLockManager().acquireLock(client, request);

            if (log.isDebugEnabled()) {
                log.debug("  acquired " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                        + life.getId() + " by " + client.getClientId());
            }
        }
        else {
            // we have acquired this lock
            // allow it to be released by the caller

            for (Lock lock : getLockManager().getAllLocksForLockAcquirer(client)) {
                getAutoReleaseLockPool().unregisterLock(lock);
            }

            if (log.isDebugEnabled()) {
                log.debug("  renewed " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                        + life.getId() + " by " + client.getClientId());
            }
        }
    }


    /**
     * Like acquireLock, but waits at most tryLockTimeoutSeconds and returns false if the lock is
     * not granted. A newly granted lock is registered for automatic release; a resource the client
     * already holds returns true without touching the pool.
     */
    @Override
    public boolean tryAcquireLock(CodestationClientAcquirer client, CodestationCompatableBuildLife life, boolean exclusive)
    throws InterruptedException {
        Resource resource = new CodestationBuildLifeResource(life);
        ResourceRequest request = new SimpleResourceRequest(System.currentTimeMillis(), resource, exclusive);

        String mode = (exclusive ? "exclusive" : "shared");

        if (log.isDebugEnabled()) {
            log.debug("tryAcquireLock() waiting for " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                    + life.getId() + " by client " + client.getClientId());
        }

        if (getLockManager().isResourceAcquired(client, resource)) {
            // we have acquired this lock
            // allow it to be released by the caller

            if (log.isDebugEnabled()) {
                log.debug("  renewed " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                        + life.getId() + " by " + client.getClientId());
            }
            return true;
        }
        else {
            Lock lock = getLockManager().tryAcquireLock(client, request, tryLockTimeoutSeconds);
            if (lock != null) {
                if (log.isDebugEnabled()) {
                    log.debug("  acquired " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                            + life.getId() + " by " + client.getClientId());
                }

                // make sure the lock is released
                Calendar cal = Calendar.getInstance();
                // With the default of 5 minutes, a lock taken at 10:00 is scheduled for release at
                // 10:05 unless it is released or renewed first.
                cal.add(Calendar.MINUTE, tryLockAutoReleaseMinutes);

                Date releaseDate = cal.getTime();
                getAutoReleaseLockPool().registerLock(lock, releaseDate);

                return true;
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("  failed to acquire " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                            + life.getId() + " by " + client.getClientId());
                }

                return false;
            }
        }
    }


    /**
     * Releases every lock of the client that covers this life's resource and removes each one from
     * the auto-release pool; nothing happens if the client does not hold the resource.
     */
    @Override
    public void releaseLock(CodestationClientAcquirer client, CodestationCompatableBuildLife life) {
        Resource resource = new CodestationBuildLifeResource(life);

        if (log.isDebugEnabled()) {
            log.debug("releaseLock() releasing lock on " + life.getClass().getSimpleName() + ":" + life.getId()
                + " by " + client.getClientId());
        }

        if (getLockManager().isResourceAcquired(client, resource)) {
            List<Lock> locks = getLockManager().getAllLocksForLockAcquirer(client);

            for (Lock lock : locks) {
                // Only locks that include this life's resource are released; the client's other
                // locks stay held.
                if (lock.getResources().contains(resource)) {
                    if (log.isDebugEnabled()) {
                        String mode = (lock.isExclusive(resource) ? "exclusive" : "shared");
                        log.debug("  released " + mode + " lock on " + life.getClass().getSimpleName() + ":"
                                + life.getId() + " by " + client.getClientId());
                    }

                    lock.release();
                    getAutoReleaseLockPool().unregisterLock(lock);
                }
            }
        }
    }


    /**
     * @return The CodestationLockManager instance.
     */
    protected LockManager getLockManager() {
        // Fetched from the factory on each call rather than kept in a field.
        return CodestationRepositoryLockManagerFactory.getLockManager();
    }


    /**
     * @return The AutoReleasePool instance.
     */
    protected AutoReleaseLockPool getAutoReleaseLockPool() {
        // The pool that frees locks won by tryAcquireLock after tryLockAutoReleaseMinutes unless
        // they are unregistered first.
        return CodestationRepositoryLockManagerFactory.getAutoReleasePool();
    }


    /**
     * Create a file array, given an array of include and exclude patterns.
     * @param baseDir The base directory for the files to be listed.
     * @param includePatternArray The array of include patterns to use.
     * @param excludePatternArray The array of exclude patterns to use.
     * @return An array of files matching the patterns.
     * @throws IOException
     */
    private String[] getFileArray(File baseDir, String[] includePatternArray,
            String[] excludePatternArray)
            throws IOException {

        // Made absolute so the relative names are computed against a full path; null pattern
        // arrays simply add nothing to the filter.
        baseDir = baseDir.getAbsoluteFile();

        DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(baseDir);

        if (includePatternArray != null) {
            for (String element : includePatternArray) {
                fileFilter.addInclude(element);
            }
        }

        if (excludePatternArray != null) {
            for (String element : excludePatternArray) {
                fileFilter.addExclude(element);
            }
        }

        // Returns names relative to baseDir for the walked files the filter accepts, in walk
        // order.
        Iterator<File> fileIterator = FileUtils.getDirectoryFiles(baseDir, fileFilter);
        List<String> fileNameList = new ArrayList<String>();
        while (fileIterator.hasNext()) {
            File file = fileIterator.next();
            String path = FileUtils.getRelativeFileName(baseDir, file);
            fileNameList.add(path);
        }

        String[] fileArray = new String[fileNameList.size()];
        fileNameList.toArray(fileArray);

        return fileArray;
    }


    /**
     * Merge the newMetadata file into the destination file info file, where both are XML
     * file metadata representing file info. If the destination does not exist yet, the
     * new file is moved or copied there instead.
     *
     * @param newMetadata the file containing the new file metadata to be incorporated.
     * @param destination the cumulative file metadata file.
     *
     * @param moveIfPossible if <code>true</code>, the source file is moved rather than
     *   copied when the destination does not exist yet.
     *
     * @throws IOException
     * @throws SAXException
     * @throws TransformerException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void appendSpecialFileInfo(File newMetadata, File destination, boolean moveIfPossible)
    throws IOException, SAXException, TransformerException, ExecutionException, InterruptedException {
        if (newMetadata == null) {
            throw new NullPointerException("source");
        }

        if (destination == null) {
            throw new NullPointerException("destination");
        }

        // Opening the destination doubles as the existence test: FileNotFoundException means there
        // is nothing to merge with, so the new file is moved or copied into place instead.
        boolean needsMerge = true;

        InputStream oldMetadata = null;
        try {
            oldMetadata = IO.buffer(new FileInputStream(destination));
        }
        catch (FileNotFoundException swallow) {
            needsMerge = false;
        }

        if (needsMerge) {
            // MetadataMerge receives the open destination stream, the new file and the destination
            // file.
            new MetadataMerge(oldMetadata, newMetadata, destination).merge();
        }
        else if (moveIfPossible) {
            IO.move(newMetadata, destination);
        }
        else {
            IO.copy(newMetadata, destination);
        }
    }

    /**
     * @param life
     * @param set
     * @param type
     * @return An input stream to read an archive of the artifact set files
     * @throws Exception 
     */
    @Override
    public InputStream getBuildLifeArtifactSetArchiveInputStream(
            CodestationCompatableBuildLife life, CodestationCompatableArtifactSet set, ArchiveType type) throws Exception {
        // Validate.notNull throws NullPointerException with the given message for a null life, set
        // or type. The archive stream is then given this helper to read the set back.
        Validate.notNull(life, "A CodestationCompatableBuildLife must be specified", new Object[0]);
        Validate.notNull(set, "A CodestationCompatableArtifactSet must be specified", new Object[0]);
        Validate.notNull(type, "A ArchiveType must be specified", new Object[0]);

        return new CodestationArtifactSetArchiverStream().createArchiveInputStream(this, life, set, type);
    }


    /**
     * Sets the last modified date for an artifact set.
     *
     * @param life      Buildlife which holds the artifact set
     * @param set       Artifact Set to set the last modified date
     * @param date      The last modified date to set
     */
    private void setLastModified(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            long date) throws IOException {

        // The set directory's modification time is the value getBuildLifeArtifactSetLastModified
        // reports. The abort check also runs here, so an abort that arrives after a write has
        // committed still surfaces as IOException.
        if (aborted) {
            throw new IOException("Aborted");
        }

        if (life == null) {
            throw new IllegalArgumentException("A Build Life must be specified");
        }

        if (set == null) {
            throw new IllegalArgumentException("An Artifact Set must be specified");
        }

        String path = CodestationPathHelper.getInstance().getSetPath(life, set);
        path = VarService.getInstance().resolve(path);
        File dir = new File(path).getAbsoluteFile();

        // A failed update, for example when the directory does not exist, is logged and not
        // thrown.
        if (!dir.setLastModified(date)) {
            log.warn("Unable to set the file modification time for '" + dir + "'.");
        }
    }


    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The
     * separator-terminated prefix keeps sibling names from matching: with base /repo/set1,
     * /repo/set1/a.jar is inside but /repo/set10/a.jar is not, and the base itself counts as
     * inside.
     */
    private boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }


    /**
     * Produces the aggregate key form: backslashes become slashes, runs of slashes collapse, one
     * leading slash is added and a trailing slash is removed. For example, lib\a.jar/ becomes
     * "/lib/a.jar", while an empty input or one made only of slashes becomes an empty string. A
     * null path throws NullPointerException.
     */
    private String sanitizePath(String path) {
        path = path.replace('\\', '/');
        path = path.replaceAll("/+", "/");

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }


    @Override
    protected InputStream getBuildLifeArtifactSetRawInputStream(CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) throws Exception {
        Validate.notNull(life, "A CodestationCompatableBuildLife must be specified", new Object[0]);
        Validate.notNull(set, "A CodestationCompatableArtifactSet must be specified", new Object[0]);

        // Produces the same archive stream as getBuildLifeArtifactSetArchiveInputStream, with the
        // archive type fixed to RAW.
        return new CodestationArtifactSetArchiverStream().createArchiveInputStream(this, life, set, ArchiveType.RAW);
    }
}
