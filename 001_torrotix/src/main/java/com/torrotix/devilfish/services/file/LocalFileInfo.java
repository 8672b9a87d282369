/*
 * Every FileInfo getter is overridden to ask the wrapped File at the moment of the call, so the
 * fields FileInfo would fill stay unset after the no-argument super constructor. Before
 * serialization, writeReplace swaps in a plain FileInfo built from the same file, so the receiver
 * gets a fixed copy as of the send.
 */
package com.torrotix.devilfish.services.file;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;

/**
 * File info of a file of this process that answers from the file system as it is now. It is sent
 * to other processes as a FileInfo of the moment it is sent.
 */
public class LocalFileInfo extends FileInfo {

    private static final long serialVersionUID = 1L;

    private final File file;

    /**
     * This is a separate field from FileInfo's private field of the same name, which this class
     * never fills.
     */
    private final String unresolvedPath;

    /**
     * It is read only when the object is sent, where it decides whether writeReplace takes in the
     * whole tree or one level. listFiles here always looks at one level.
     */
    private final boolean deep;

    public LocalFileInfo(File file, String unresolvedPath, boolean deep) {
        super();
        this.file = file;
        this.unresolvedPath = unresolvedPath;
        this.deep = deep;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getUnresolvedPath() {
        return unresolvedPath;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getCanonicalPath()
    throws IOException {
        return file.getCanonicalPath();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public FileInfo[] listFiles()
    throws IOException {
        File[] children = file.listFiles();
        // File.listFiles gives null both for a non-directory and for a directory it could not
        // read, and isDirectory tells these cases apart.
        if (children == null) {
            if (file.isDirectory()) {
                throw new IOException("Unable to list " + file);
            }
            return new FileInfo[0];
        }
        FileInfo[] result = new FileInfo[children.length];
        for (int i = 0; i < children.length; i++) {
            // For example, unresolved path base and child a.txt give base/a.txt. A null unresolved
            // path stays null for the child.
            String childUnresolved = unresolvedPath != null ? unresolvedPath + "/" + children[i].getName() : null;
            result[i] = new LocalFileInfo(children[i], childUnresolved, deep);
        }
        return result;
    }

    private Object writeReplace()
    throws ObjectStreamException {
        return new FileInfo(file, unresolvedPath, deep);
    }
}
