package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts plain files whose name ends with "." and the given extension, ignoring case.
 */
public class FileExtensionFilter implements FileFilter {

    private final String suffix;

    public FileExtensionFilter(String extension) {
        this.suffix = "." + extension.toLowerCase();
    }

    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(suffix);
    }
}
