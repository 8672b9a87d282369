package com.torrotix.command.path;

import com.torrotix.command.var.VString;

import java.io.File;
import java.io.Serializable;

/**
 * A file or directory path built on the server and used where a command runs. Its text may name
 * variables of that place (${name}); getPathFile resolves them there.
 */
public abstract class Path implements Serializable {

    private static final long serialVersionUID = -3519006475236148763L;

    private final boolean dir;

    protected Path(boolean dir) {
        this.dir = dir;
    }

    /**
     * @return the path text, with its variables unresolved
     */
    public abstract String getPathStr();

    /**
     * @return true if the path names a directory
     */
    public boolean isDir() {
        return dir;
    }

    /**
     * @return the path text with the variables of this place resolved
     */
    public String getResolvedPathStr() {
        return VString.resolve(getPathStr());
    }

    /**
     * @return the file of the path, with the variables of this place resolved
     */
    public File getPathFile() {
        return getPathFile(true);
    }

    /**
     * @param resolve whether to resolve the variables here; without, the file keeps the variable
     *        names so that another place (such as an agent's file service) can resolve them
     */
    public File getPathFile(boolean resolve) {
        return new File(resolve ? getResolvedPathStr() : getPathStr());
    }

    @Override
    public String toString() {
        return getPathStr();
    }
}
