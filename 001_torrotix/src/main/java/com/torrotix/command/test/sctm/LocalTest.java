package com.torrotix.command.test.sctm;

import java.io.Serializable;

/**
 * A SilkCentral test named by its folder and name, from a test name "folder/sub/name" (a name
 * without a folder has the empty folder).
 */
public class LocalTest implements Serializable {

    private static final long serialVersionUID = -2624093001380208395L;

    public final String folder;
    public final String testName;

    public LocalTest(String folder, String testName) {
        this.folder = folder;
        this.testName = testName;
    }

    static LocalTest parse(String path) {
        String trimmed = path.trim();
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? new LocalTest("", trimmed)
            : new LocalTest(trimmed.substring(0, slash), trimmed.substring(slash + 1));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LocalTest && folder.equals(((LocalTest) obj).folder)
            && testName.equals(((LocalTest) obj).testName);
    }

    @Override
    public int hashCode() {
        return folder.hashCode() * 31 + testName.hashCode();
    }

    @Override
    public String toString() {
        return folder.length() == 0 ? testName : folder + "/" + testName;
    }
}
