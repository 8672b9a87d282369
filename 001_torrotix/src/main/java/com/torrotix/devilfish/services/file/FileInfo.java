package com.torrotix.devilfish.services.file;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * What a file was like when it was looked at, in a form that can be sent to another process. A
 * directory carries its children: the whole tree when made deep, one level otherwise.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;

    protected String path;

    private String unresolvedPath;

    protected String absolutePath;

    private String canonicalPath;

    private boolean directory;

    private boolean file;

    private boolean exists;

    private long lastModified;

    private long length;

    /** The children, once known; null when they were not looked at. */
    protected FileInfo[] childArray;

    protected FileInfo() {
    }

    /**
     * @param unresolvedPath the path the file was named by before its variables were resolved
     * @param deep whether the children of directories below are taken in as well
     */
    public FileInfo(File file, String unresolvedPath, boolean deep) {
        this(file, unresolvedPath, deep, true);
    }

    private FileInfo(File file, String unresolvedPath, boolean deep, boolean withChildren) {
        this.name = file.getName();
        this.path = file.getPath();
        this.unresolvedPath = unresolvedPath;
        this.absolutePath = file.getAbsolutePath();
        try {
            this.canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            this.canonicalPath = null;
        }
        this.directory = file.isDirectory();
        this.file = file.isFile();
        this.exists = file.exists();
        this.lastModified = file.lastModified();
        this.length = file.length();

        if (directory && withChildren) {
            File[] children = file.listFiles();
            childArray = new FileInfo[children != null ? children.length : 0];
            for (int i = 0; i < childArray.length; i++) {
                String childUnresolved = unresolvedPath != null
                    ? unresolvedPath + "/" + children[i].getName() : null;
                childArray[i] = new FileInfo(children[i], childUnresolved, deep, deep);
            }
        }
    }

    /**
     * Copies the other file info as it answers now, with the children it has taken in.
     */
    public FileInfo(FileInfo other) {
        this.name = other.getName();
        this.path = other.getPath();
        this.unresolvedPath = other.getUnresolvedPath();
        this.absolutePath = other.getAbsolutePath();
        try {
            this.canonicalPath = other.getCanonicalPath();
        }
        catch (IOException e) {
            this.canonicalPath = null;
        }
        this.directory = other.isDirectory();
        this.file = other.isFile();
        this.exists = other.exists();
        this.lastModified = other.lastModified();
        this.length = other.length();
        this.childArray = other.childArray;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getUnresolvedPath() {
        return unresolvedPath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getCanonicalPath()
    throws IOException {
        if (canonicalPath == null) {
            throw new IOException("No canonical path for " + absolutePath);
        }
        return canonicalPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return file;
    }

    public boolean exists() {
        return exists;
    }

    public long lastModified() {
        return lastModified;
    }

    public long length() {
        return length;
    }

    /**
     * @return the children taken in; for a directory whose children were not taken in, the
     * children found now at its path in this process
     */
    public FileInfo[] listFiles()
    throws IOException {
        if (childArray == null) {
            if (!isDirectory()) {
                return new FileInfo[0];
            }
            File[] children = new File(getAbsolutePath()).listFiles();
            if (children == null) {
                throw new IOException("Unable to list " + getAbsolutePath());
            }
            FileInfo[] result = new FileInfo[children.length];
            for (int i = 0; i < children.length; i++) {
                String childUnresolved = getUnresolvedPath() != null
                    ? getUnresolvedPath() + "/" + children[i].getName() : null;
                result[i] = new FileInfo(children[i], childUnresolved, false, false);
            }
            return result;
        }
        return childArray.clone();
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }
}
