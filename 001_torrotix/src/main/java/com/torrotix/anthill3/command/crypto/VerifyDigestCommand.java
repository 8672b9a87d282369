package com.torrotix.anthill3.command.crypto;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.ArrayUtil;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Command to verify the integrity of a list of files with respect to their digests.
 */
public class VerifyDigestCommand extends Command {
    private static final long serialVersionUID = 3143047354087274307L;

    private static final Logger log = Logger.getLogger(VerifyDigestCommand.class);

    private Path workDir;
    private VString[] baseDirs;
    private File digestFile = null;
    private VString[] includes;
    private VString[] excludes;

    /**
     * Creates a new command for verifying digest files against
     * expected hash value.
     *
     * @param secureValues Any values that need to be secured from ends up in
     *                     logging messages or exception reporting.
     */
    public VerifyDigestCommand(Set<String> secureValues) {
        super(secureValues);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute()
        throws CommandException {
        if (getWorkDir() == null) {
            throw new IllegalStateException("Working Directory is null");
        }
        if (baseDirs == null) {
            throw new IllegalStateException("Base Directory is null");
        }

        // Directories are verified in order. The first failure throws, and the remaining
        // directories are then not checked.
        for (VString baseDir : baseDirs) {
            this.verifyDirectory(baseDir);
        }
        return null;
    }


    /**
     * Checks every entry of one directory's digest file against the current content of the file it
     * names. Files on disk with no entry are never examined.
     */
    private void verifyDirectory(VString baseDir)
            throws CommandException {
        DigestProperties props = null;
        try {
            if (baseDir == null) {
                throw new IllegalStateException("Base Directory is null");
            }

            File workDirFile = new File(FileUtils.fixFileSeparator(getWorkDir().getPathStr()));

            // directory must be path relative
            File resolvedBaseDirectory = new File(workDirFile, FileUtils.fixFileSeparator(baseDir.getResolvedStr()));
            if (!resolvedBaseDirectory.exists()) {
                throw new IllegalStateException(
                        "Base directory " + resolvedBaseDirectory.getAbsolutePath() + " does not exist");
            }

            if (!resolvedBaseDirectory.isDirectory()) {
                throw new IllegalStateException("Base directory path "
                        + resolvedBaseDirectory.getAbsolutePath()
                        + " is not a directory");
            }

            String[] resolvedIncludes = null;
            if (includes != null) {
                resolvedIncludes = new String[includes.length];
                for (int i = 0; i < includes.length; i++) {
                    resolvedIncludes[i] = FileUtils.fixFileSeparator(includes[i].getResolvedStr());
                }
            }
            String[] resolvedExcludes = null;
            if (excludes != null) {
                resolvedExcludes = new String[excludes.length];
                for (int i = 0; i < excludes.length; i++) {
                    resolvedExcludes[i] = FileUtils.fixFileSeparator(excludes[i].getResolvedStr());
                }
            }

            // digestFile must be path relative; default to the digest file of this base directory
            File verifyFile = (digestFile == null || digestFile.isAbsolute())
                    ? digestFile : new File(workDirFile, digestFile.getPath());
            if (verifyFile == null) {
                verifyFile = new File(resolvedBaseDirectory, DigestUtil.getDigestFileName());
            }

            println("Base Directory:\t" + resolvedBaseDirectory);
            println("Digest File:\t" + verifyFile);
            println();

            if (!verifyFile.exists() || !verifyFile.isFile()) {
                throw new CommandException("Digest file was not found to verify artifacts: " + verifyFile);
            }

            // Entries are resolved against the base directory, so the digest file's relative paths
            // must be relative to it.
            props = new DigestProperties(verifyFile, resolvedBaseDirectory);
            File[] files;
            files = props.getFileArray();
            // Includes and excludes only narrow the set of entries from the digest file. With
            // neither set, every entry is verified.
            if (resolvedIncludes != null || resolvedExcludes != null) {
                DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(resolvedBaseDirectory);
                if (resolvedIncludes != null) {
                    for (String resolvedInclude : resolvedIncludes) {
                        fileFilter.addInclude(resolvedInclude);
                    }
                }
                if (resolvedExcludes != null) {
                    for (String resolvedExclude : resolvedExcludes) {
                        fileFilter.addExclude(resolvedExclude);
                    }
                }
                List<File> filteredList = new ArrayList<File>();
                for (File file : files) {
                    if (fileFilter.accept(file)) {
                        filteredList.add(file);
                    }
                }
                files = filteredList.toArray(new File[filteredList.size()]);
            }

            // An abort stops the loop between files. The success message is then skipped and only
            // a warning is logged.
            for (int i = 0; (i < files.length) && !this.isAborted(); i++) {
                String digest = props.getDigestInfo(files[i]);
                // The algorithm comes from each entry, so one digest file may mix algorithms. An
                // unknown one ends up as NoSuchAlgorithmException.
                String digestAlgorithm = DigestUtil.parseDigestAlgorithm(digest);
                String digestHex = DigestUtil.parseDigestHex(digest);
                String currentDigestHex = DigestUtil.getHexDigest(files[i], digestAlgorithm);

                // The first mismatch stops verification. Files after it are not checked.
                if (!currentDigestHex.equals(digestHex)) {
                    throw new CommandException(
                        "File did not pass digest verification:\n"
                       + "Digested File:        " + files[i] + "\n"
                       + "Digest Algorithm:     " + digestAlgorithm + "\n"
                       + "Current Digest:       " + currentDigestHex + "\n"
                       + "Authoritative Digest: " + digestHex);
                }

                println("Digest verification passed for " + files[i] + ", Hash: " + currentDigestHex);
            }

            if (!this.isAborted()) {
                println("Successfully Verified Files");
            }
        }
        catch (CommandException e) {
            log.error(e.toString());
            log.debug(e, e);
            throw e;
        }
        catch (NoSuchAlgorithmException e) {
            log.error("No such digest algorithm " + e.toString());
            log.debug(e, e);
            throw new CommandException(e.getMessage(), e);
        }
        catch (Exception e) {
            log.error("Error verifying digest files " + e.toString());
            log.debug(e, e);
            throw new CommandException(e.getMessage(), e);
        }

        if (this.isAborted()) {
            log.warn("Aborted Verify");
        }
    }


    /**
     * Returns the list of base directories
     *
     * @return VStrings to the base directories
     */

    public VString[] getBaseDirectories() {
        if (baseDirs != null) {
            // Returns a copy, or null if no directory was ever set.
            return baseDirs.clone();
        }
        return null;
    }


    /**
     * Sets the base directory to verify on an agent directory
     *
     * @param baseDir VStrings for the base directory
     */

    public void setBaseDirectory(VString baseDir) {
        if (baseDir == null) {
            throw new NullPointerException("Base Directory is null");
        }
        // Replaces any earlier list with this single directory.
        this.baseDirs = new VString[]{baseDir};
    }

    /**
     * Sets the base directories to verify on an agent directory
     *
     * @param baseDirs Array of VStrings for the base directories
     */

    public void setBaseDirectories(VString[] baseDirs) {
        if (baseDirs == null) {
            throw new NullPointerException("Base Directories are null");
        }
        // Stored as a copy, so later changes to the caller's array do not affect this command.
        this.baseDirs = baseDirs.clone();
    }


    /**
     * Returns the digest file to use to verify the digests
     *
     * @return File pointing to digest file
     */

    public File getDigestFile() {
        return this.digestFile;
    }


    /**
     * Sets the path to the digestFile to use.
     *
     * @param digestFile the path of digest file to set
     */

    public void setDigestFile(File digestFile) {
        this.digestFile = digestFile;
    }


    /**
     * @return the workDir
     */
    public Path getWorkDir() {
        return this.workDir;
    }


    /**
     * @param workDir the workDir to set
     */
    public void setWorkDir(Path workDir) {
        this.workDir = workDir;
    }

    /**
     * @param includes the include pattern array to set
     */
    public void setIncludePatternArray(VString[] includes) {
        this.includes = ArrayUtil.copy(includes);
    }

    /**
     * @param excludes the exclude pattern array to set
     */
    public void setExcludePatternArray(VString[] excludes) {
        this.excludes = ArrayUtil.copy(excludes);
    }

}
