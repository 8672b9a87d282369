package com.torrotix.commons.util;

import java.io.File;

/**
 * Finds the tools of the JDK (or JRE) this JVM runs from.
 */
public class JdkUtil {

    private static final JdkUtil instance = new JdkUtil(new File(System.getProperty("java.home")));

    public static JdkUtil getInstance() {
        return instance;
    }

    private final File javaHome;

    protected JdkUtil(File javaHome) {
        this.javaHome = javaHome;
    }

    /**
     * The path of the named executable in the bin directory of java.home (or of its parent, when
     * java.home is the jre directory of a JDK); the bare name if neither has it, to be found on
     * the PATH.
     */
    public String getJdkExecutable(String name) {
        String fileName = isWindows() ? name + ".exe" : name;
        File[] candidates = new File[] {
            new File(new File(javaHome, "bin"), fileName),
            new File(new File(javaHome.getParentFile(), "bin"), fileName)
        };
        for (File candidate : candidates) {
            if (candidate.isFile()) {
                return candidate.getAbsolutePath();
            }
        }
        return name;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
