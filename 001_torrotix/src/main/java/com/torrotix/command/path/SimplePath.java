package com.torrotix.command.path;

/**
 * A path given as a single text.
 */
public class SimplePath extends Path {

    private static final long serialVersionUID = 6312847004197211853L;

    private final String pathStr;

    /**
     * A path to a directory.
     */
    public SimplePath(String pathStr) {
        this(pathStr, true);
    }

    public SimplePath(String pathStr, boolean dir) {
        super(dir);
        if (pathStr == null) {
            throw new IllegalArgumentException("The path must be non-null");
        }
        this.pathStr = pathStr;
    }

    @Override
    public String getPathStr() {
        return pathStr;
    }
}
