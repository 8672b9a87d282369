package com.torrotix.devilfish.services.command;

import com.torrotix.devilfish.common.Handle;

import java.io.File;
import java.io.Serializable;

/**
 * Given when a command has been started: its handle finds the execution again, and names the log
 * file its output goes to, on the host that runs it.
 */
public class CommandReceipt implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Handle handle;

    public CommandReceipt(Handle handle) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        this.handle = handle;
    }

    public Handle getHandle() {
        return handle;
    }

    public File getLogFile() {
        return new File(handle.getPath());
    }

    @Override
    public String toString() {
        return "CommandReceipt[" + handle + "]";
    }
}
