package com.torrotix.jdkfactory;

import java.io.File;

/**
 * Creates java.io objects. Code that takes one of these instead of calling the constructors
 * directly can be given a different factory in tests.
 */
public class JavaIoFactory {
    public File newFile(String path) {
        return new File(path);
    }
}
