package com.torrotix.command.path;

/**
 * A path given as a child text below a parent path. Without a parent it is the child text alone.
 * An absolute child is taken as it is, whatever the parent.
 */
public class CompoundPath extends Path {

    private static final long serialVersionUID = -1873300958412947620L;

    private final Path parent;
    private final String child;

    public CompoundPath(Path parent, String child, boolean dir) {
        super(dir);
        if (child == null) {
            throw new IllegalArgumentException("The child path must be non-null");
        }
        this.parent = parent;
        this.child = child;
    }

    public Path getParent() {
        return parent;
    }

    public String getChild() {
        return child;
    }

    @Override
    public String getPathStr() {
        String result = child;
        if (parent != null && !isAbsolute(child)) {
            String parentStr = parent.getPathStr();
            if (child.length() == 0) {
                result = parentStr;
            }
            else if (parentStr.endsWith("/") || parentStr.endsWith("\\")) {
                result = parentStr + child;
            }
            else {
                result = parentStr + "/" + child;
            }
        }
        return result;
    }

    /**
     * A child starting with a separator or a drive letter is absolute.
     */
    private static boolean isAbsolute(String path) {
        return path.startsWith("/") || path.startsWith("\\")
            || (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)));
    }
}
