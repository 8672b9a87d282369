package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configures a FileLister for a base directory. By default everything is included, symbolic links
 * are listed as links without being followed, directories are listed, and no permissions are read.
 */
public class FileListerBuilder {

    /** What to do with symbolic links. */
    public enum Symlinks {
        /** List the target as if it were at the link's place (descending into directories). */
        FOLLOW,
        /** List the link itself as a SYMLINK, without following it. */
        INCLUDE,
        /** Leave links out. */
        EXCLUDE
    }

    /** Whether directories are listed (their contents are listed either way). */
    public enum Directories {
        INCLUDE,
        EXCLUDE
    }

    /** Which permission views the listed files get. */
    public enum Permissions {
        NONE,
        UNIX
    }

    private final File baseDir;
    private final List<String> includes = new ArrayList<String>();
    private final List<String> excludes = new ArrayList<String>();
    private Symlinks symlinks = Symlinks.INCLUDE;
    private Directories directories = Directories.INCLUDE;
    private Permissions permissions = Permissions.NONE;

    public FileListerBuilder(File baseDir) {
        if (baseDir == null) {
            throw new NullPointerException("baseDir");
        }
        this.baseDir = baseDir;
    }

    /**
     * Adds Ant-style include patterns (see DirectoryFileFilter); null adds none.
     */
    public FileListerBuilder include(String[] patterns) {
        if (patterns != null) {
            Collections.addAll(includes, patterns);
        }
        return this;
    }

    /**
     * Adds Ant-style exclude patterns; null adds none.
     */
    public FileListerBuilder exclude(String[] patterns) {
        if (patterns != null) {
            Collections.addAll(excludes, patterns);
        }
        return this;
    }

    public FileListerBuilder symlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    public FileListerBuilder directories(Directories directories) {
        this.directories = directories;
        return this;
    }

    public FileListerBuilder permissions(Permissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public FileLister build() {
        return new FileLister(baseDir, includes, excludes, symlinks, directories, permissions);
    }
}
