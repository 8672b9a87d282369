package com.torrotix.commons.fileutils.filelister;

/**
 * The kind of a listed file.
 */
public enum FileType {
    REGULAR,
    DIRECTORY,
    SYMLINK
}
