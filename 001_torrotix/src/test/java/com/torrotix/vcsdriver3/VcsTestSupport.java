package com.torrotix.vcsdriver3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * Helpers for the tests of the version control commands: running a tool to set up a repository,
 * and reading back the change log a command wrote.
 */
public final class VcsTestSupport {

    private VcsTestSupport() {
    }

    /**
     * @return true if the tool can be run here
     */
    public static boolean isInstalled(String tool) {
        boolean result = false;
        try {
            Process process = new ProcessBuilder(tool, "--version").redirectErrorStream(true).start();
            drain(process.getInputStream());
            result = process.waitFor() == 0;
        }
        catch (IOException e) {
            result = false;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * Runs a command in the directory and fails unless it exits with 0.
     *
     * @return what it printed
     */
    public static String run(File dir, Map<String, String> env, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        if (env != null) {
            builder.environment().putAll(env);
        }
        Process process = builder.start();
        process.getOutputStream().close();
        String output = drain(process.getInputStream());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IllegalStateException(Arrays.asList(command) + " failed (" + exitCode + "): " + output);
        }
        return output;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static ChangeLog readChangeLog(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            return new ChangeLogXmlParser().parse(in);
        }
        finally {
            in.close();
        }
    }

    private static String drain(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * An output stream that keeps nothing, for the commands' output.
     */
    public static final OutputStream NULL = new OutputStream() {
        @Override
        public void write(int b) {
        }
    };
}
