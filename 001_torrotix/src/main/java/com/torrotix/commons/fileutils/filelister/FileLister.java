/*
 * Walks a base directory recursively and returns its entries as TypedFiles with '/'-separated
 * relative paths. list checks the base and seeds a set of real paths. walk then descends depth
 * first in sorted name order, adding each entry the filter accepts before recursing into it.
 * Symbolic links are dropped, recorded or followed according to the builder's setting, and views
 * adds a UnixPermissions built by mode when asked for and supported.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.util.unix.UnixPermissions;

/**
 * Lists the files below a directory as TypedFiles, as configured by a FileListerBuilder. Entries
 * are listed depth first, in name order, each directory before its contents; include and exclude
 * patterns apply to the relative paths.
 */
public class FileLister {

    private final File baseDir;
    private final DirectoryFileFilter filter;
    private final FileListerBuilder.Symlinks symlinks;
    private final FileListerBuilder.Directories directories;
    private final FileListerBuilder.Permissions permissions;

    FileLister(File baseDir, List<String> includes, List<String> excludes,
            FileListerBuilder.Symlinks symlinks, FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions) {
        this.baseDir = baseDir;
        // Include and exclude patterns are added to the filter once, in the order the builder
        // collected them.
        this.filter = DirectoryFileFilter.getFilter(baseDir);
        for (String include : includes) {
            filter.addInclude(include);
        }
        for (String exclude : excludes) {
            filter.addExclude(exclude);
        }
        this.symlinks = symlinks;
        this.directories = directories;
        this.permissions = permissions;
    }

    /**
     * The matching files; IOException if the base directory cannot be read.
     */
    public List<TypedFile> list()
    throws IOException {
        if (!baseDir.isDirectory()) {
            throw new IOException("Not a directory: " + baseDir);
        }
        List<TypedFile> result = new ArrayList<TypedFile>();
        Set<Path> visited = new HashSet<Path>();
        // Seeding the base's real path means a link leading back to it is not walked again;
        // toRealPath throws IOException if the base cannot be resolved.
        visited.add(baseDir.toPath().toRealPath());
        walk(baseDir, "", visited, result);
        return result;
    }

    private void walk(File dir, String prefix, Set<Path> visited, List<TypedFile> result)
    throws IOException {
        // File.list returns null instead of throwing when the directory cannot be read, so that
        // case becomes an IOException that ends the whole listing.
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("Unable to list " + dir);
        }
        // String order puts uppercase before lowercase, e.g. "B" before "a", and makes the result
        // order repeatable.
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            Path path = file.toPath();
            String relative = prefix + name;
            boolean link = Files.isSymbolicLink(path);

            // With FOLLOW, links fall through to the checks below, which follow them, so a link to
            // a directory is walked and a dangling link is dropped by Files.exists.
            if (link && symlinks == FileListerBuilder.Symlinks.EXCLUDE) {
                continue;
            }
            if (link && symlinks == FileListerBuilder.Symlinks.INCLUDE) {
                if (filter.isIncluded(relative)) {
                    result.add(new TypedFile(relative, FileType.SYMLINK,
                            Files.readSymbolicLink(path).toString(), views(path, false)));
                }
                continue;
            }
            if (Files.isDirectory(path)) {
                // The entry is added before its contents, and the contents are walked even when
                // the directory itself is excluded.
                if (directories == FileListerBuilder.Directories.INCLUDE && filter.isIncluded(relative)) {
                    result.add(new TypedFile(relative, FileType.DIRECTORY, null, views(path, true)));
                }
                // a followed link to a directory already being listed would loop
                if (visited.add(path.toRealPath())) {
                    walk(file, relative + "/", visited, result);
                }
            }
            else if (Files.exists(path) && filter.isIncluded(relative)) {
                result.add(new TypedFile(relative, FileType.REGULAR, null, views(path, true)));
            }
        }
    }

    private List<Object> views(Path path, boolean follow)
    throws IOException {
        if (permissions != FileListerBuilder.Permissions.UNIX) {
            return Collections.emptyList();
        }
        try {
            // Links listed as SYMLINK get their own attributes through NOFOLLOW_LINKS; other
            // entries get those of the file they resolve to.
            LinkOption[] options = follow ? new LinkOption[0] : new LinkOption[] {LinkOption.NOFOLLOW_LINKS};
            PosixFileAttributes attributes = Files.readAttributes(path, PosixFileAttributes.class, options);
            return Collections.<Object>singletonList(new UnixPermissions(mode(attributes.permissions()),
                    attributes.owner().getName(), attributes.group().getName()));
        }
        catch (UnsupportedOperationException e) {
            // File systems without a POSIX view throw here, and the entry then gets no views.
            return Collections.emptyList();
        }
    }

    private static int mode(Set<PosixFilePermission> permissions) {
        // Builds the octal mode bit by bit, e.g. owner read and write, group read and others read
        // give 0400|0200|040|04 = 0644.
        int mode = 0;
        for (PosixFilePermission permission : permissions) {
            switch (permission) {
                case OWNER_READ: mode |= 0400; break;
                case OWNER_WRITE: mode |= 0200; break;
                case OWNER_EXECUTE: mode |= 0100; break;
                case GROUP_READ: mode |= 040; break;
                case GROUP_WRITE: mode |= 020; break;
                case GROUP_EXECUTE: mode |= 010; break;
                case OTHERS_READ: mode |= 04; break;
                case OTHERS_WRITE: mode |= 02; break;
                case OTHERS_EXECUTE: mode |= 01; break;
                default: break;
            }
        }
        return mode;
    }
}
