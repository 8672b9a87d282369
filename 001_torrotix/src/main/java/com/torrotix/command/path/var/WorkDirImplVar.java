package com.torrotix.command.path.var;

import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;

/**
 * A working-directory path whose text may name variables of the agent (${name}); they are
 * resolved on the agent when the path is used. It is either a whole path, or a child text below
 * a parent path.
 */
public class WorkDirImplVar extends CompoundPath {

    private static final long serialVersionUID = 4420991738715240368L;

    public WorkDirImplVar(String pathStr, boolean dir) {
        super(null, pathStr, dir);
    }

    public WorkDirImplVar(Path parent, String pathStr, boolean dir) {
        super(parent, pathStr, dir);
    }
}
