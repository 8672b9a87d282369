package com.torrotix.commons.logfile;

/**
 * Base of the log files: keeps whether the log can be read (true until set otherwise). A log
 * counts as finished unless a subclass knows better.
 */
public abstract class AbstractLogFile implements ILogFile {

    private volatile boolean readable = true;

    protected AbstractLogFile() {
    }

    public boolean isReadable() {
        return readable;
    }

    protected void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean isFinished() {
        return true;
    }
}
