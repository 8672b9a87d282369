package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A file found by a FileLister: its path relative to the listed directory ('/'-separated), its
 * type, the target of a symbolic link, and optional views of its permissions (such as
 * UnixPermissions).
 */
public class TypedFile {

    private final String path;
    private final FileType type;
    private final String linkPath;
    private final List<Object> permissionViews;

    public TypedFile(String path, FileType type) {
        this(path, type, null, Collections.emptyList());
    }

    public TypedFile(String path, FileType type, String linkPath, Collection<?> permissionViews) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        if (type == null) {
            throw new NullPointerException("type");
        }
        this.path = path;
        this.type = type;
        this.linkPath = linkPath;
        this.permissionViews = permissionViews == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<Object>(permissionViews));
    }

    public String path() {
        return path;
    }

    public FileType type() {
        return type;
    }

    /**
     * The target of a symbolic link as written in the link; null for other files.
     */
    public String linkPath() {
        return linkPath;
    }

    /**
     * The permission view of the given class, or null if the file has none.
     */
    public <T> T permissionView(Class<T> viewClass) {
        for (Object view : permissionViews) {
            if (viewClass.isInstance(view)) {
                return viewClass.cast(view);
            }
        }
        return null;
    }

    /**
     * The file at this path below the given directory.
     */
    public File translate(File baseDir) {
        File result = baseDir;
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                result = new File(result, segment);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return path + " (" + type + (linkPath == null ? "" : " -> " + linkPath) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TypedFile)) {
            return false;
        }
        TypedFile other = (TypedFile) o;
        return path.equals(other.path) && type == other.type
                && (linkPath == null ? other.linkPath == null : linkPath.equals(other.linkPath))
                && permissionViews.equals(other.permissionViews);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {path, type, linkPath});
    }
}
