package com.torrotix.commons.fileutils.digest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.torrotix.commons.fileutils.FileUtils;

/**
 * The digests of the files below a base directory, keyed by their '/'-separated path relative to
 * it, as kept in a digest file (see DigestUtil.getDigestFileName). The file has one
 * "path=ALGORITHM{hex}" line per file, in java.util.Properties syntax (UTF-8), sorted by path.
 */
public class DigestProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File digestFile;
    private final File baseDir;
    private final TreeMap<String, String> path2digest = new TreeMap<String, String>();

    /**
     * Empty digests, not tied to a file or directory.
     */
    public DigestProperties() {
        this.digestFile = null;
        this.baseDir = null;
    }

    /**
     * The digests kept in the file (none if it does not exist yet), for the directory the file is
     * in.
     */
    public DigestProperties(File digestFile)
    throws IOException {
        this(digestFile, digestFile.getAbsoluteFile().getParentFile());
    }

    /**
     * The digests kept in the file (none if it does not exist yet), for the given directory.
     */
    public DigestProperties(File digestFile, File baseDir)
    throws IOException {
        this.digestFile = digestFile;
        this.baseDir = baseDir;
        if (digestFile.exists()) {
            InputStream in = new FileInputStream(digestFile);
            try {
                load(in);
            }
            finally {
                in.close();
            }
        }
    }

    /**
     * The digests read from the stream (not closed), for the given directory; store is not
     * possible.
     */
    public DigestProperties(InputStream in, File baseDir)
    throws IOException {
        this.digestFile = null;
        this.baseDir = baseDir;
        load(in);
    }

    private void load(InputStream in)
    throws IOException {
        Properties props = new Properties();
        props.load(new BufferedReader(new InputStreamReader(in, "UTF-8")));
        for (String name : props.stringPropertyNames()) {
            path2digest.put(normalize(name), props.getProperty(name));
        }
    }

    //--------------------------------------------------------------------------
    // access
    //--------------------------------------------------------------------------

    public String getDigestInfo(String path) {
        return path2digest.get(normalize(path));
    }

    public String getDigestInfo(File file) {
        return getDigestInfo(relative(file));
    }

    public void setDigestInfo(String path, String digest) {
        path2digest.put(normalize(path), digest);
    }

    public void setDigestInfo(File file, String digest) {
        setDigestInfo(relative(file), digest);
    }

    public void removeDigestInfo(String path) {
        path2digest.remove(normalize(path));
    }

    public void removeDigestInfo(File file) {
        removeDigestInfo(relative(file));
    }

    /**
     * Adds (or replaces) all the digests of the other properties.
     */
    public void addAllProperties(DigestProperties other) {
        path2digest.putAll(other.path2digest);
    }

    /**
     * The relative paths with a digest, sorted.
     */
    public String[] getFileNameArray() {
        return path2digest.keySet().toArray(new String[path2digest.size()]);
    }

    /**
     * The files with a digest, below the base directory, sorted by path.
     */
    public File[] getFileArray() {
        List<File> result = new ArrayList<File>();
        for (String path : path2digest.keySet()) {
            result.add(baseDir == null ? new File(FileUtils.fixFileSeparator(path))
                    : new File(baseDir, FileUtils.fixFileSeparator(path)));
        }
        return result.toArray(new File[result.size()]);
    }

    /**
     * Writes the digests to the digest file.
     */
    public void store()
    throws IOException {
        if (digestFile == null) {
            throw new IOException("These digest properties have no digest file");
        }
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(digestFile), "UTF-8"));
        try {
            for (Map.Entry<String, String> entry : path2digest.entrySet()) {
                out.write(escape(entry.getKey(), true));
                out.write('=');
                out.write(escape(entry.getValue(), false));
                out.write('\n');
            }
        }
        finally {
            out.close();
        }
    }

    //--------------------------------------------------------------------------
    // helpers
    //--------------------------------------------------------------------------

    private String relative(File file) {
        if (baseDir == null) {
            return file.getPath();
        }
        String result = FileUtils.getRelativeFileName(baseDir, file);
        if (result == null) {
            try {
                result = FileUtils.getRelativeFileName(baseDir.getCanonicalFile(), file.getCanonicalFile());
            }
            catch (IOException e) {
                result = null;
            }
        }
        return result == null ? file.getPath() : result;
    }

    private static String normalize(String path) {
        String result = path.replace('\\', '/');
        while (result.startsWith("./")) {
            result = result.substring(2);
        }
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Escapes as java.util.Properties reads it back.
     */
    private static String escape(String s, boolean key) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': result.append("\\\\"); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                case '\f': result.append("\\f"); break;
                case '=': case ':': case '#': case '!':
                    result.append('\\').append(c);
                    break;
                case ' ':
                    if (key || i == 0) {
                        result.append('\\');
                    }
                    result.append(c);
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
