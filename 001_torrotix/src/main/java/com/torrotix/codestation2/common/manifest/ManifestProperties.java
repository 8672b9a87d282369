package com.torrotix.codestation2.common.manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;

/**
 * The manifest of an artifact set (.ahs.manifest): one entry per file with its file_name, size,
 * hash and last_modified. It is kept as a properties file, entry i being stored under the keys
 * "i.file_name", "i.size", "i.hash" and "i.last_modified", with the count under "files".
 */
public class ManifestProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "file_name";
    public static final String SIZE = "size";
    public static final String HASH = "hash";
    public static final String LAST_MODIFIED = "last_modified";

    private static final String COUNT = "files";
    private static final String[] KEYS = { FILE_NAME, SIZE, HASH, LAST_MODIFIED };

    private final File file;
    private final transient Lock lock;
    private final List<Map<String, String>> files = new ArrayList<Map<String, String>>();

    /**
     * Reads the manifest from the file if it exists.
     */
    public ManifestProperties(File file) throws IOException {
        this(file, null);
    }

    /**
     * @param file the backing file, read now if it exists; null for a manifest held in memory
     * @param lock held while the file is read or written; may be null
     */
    public ManifestProperties(File file, Lock lock) throws IOException {
        this.file = file;
        this.lock = lock;
        if (file != null && file.isFile()) {
            load();
        }
    }

    private void load() throws IOException {
        Properties props = new Properties();
        lock();
        try {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }
        finally {
            unlock();
        }

        int count = Integer.parseInt(props.getProperty(COUNT, "0"));
        for (int i = 0; i < count; i++) {
            Map<String, String> info = new LinkedHashMap<String, String>();
            for (String key : KEYS) {
                String value = props.getProperty(i + "." + key);
                if (value != null) {
                    info.put(key, value);
                }
            }
            files.add(info);
        }
    }

    /**
     * Writes the manifest to its file.
     *
     * @throws IllegalStateException for a manifest with no backing file
     */
    public void store() throws IOException {
        if (file == null) {
            throw new IllegalStateException("This manifest has no backing file");
        }

        Properties props = new Properties();
        props.setProperty(COUNT, String.valueOf(files.size()));
        for (int i = 0; i < files.size(); i++) {
            for (Map.Entry<String, String> entry : files.get(i).entrySet()) {
                props.setProperty(i + "." + entry.getKey(), entry.getValue());
            }
        }

        lock();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                props.store(out, "artifact set manifest");
            }
            finally {
                out.close();
            }
        }
        finally {
            unlock();
        }
    }

    private void lock() {
        if (lock != null) {
            lock.lock();
        }
    }

    private void unlock() {
        if (lock != null) {
            lock.unlock();
        }
    }

    /**
     * @return the number of file entries
     */
    public int length() {
        return files.size();
    }

    /**
     * @return the entry at the index: file_name, size, hash and last_modified
     */
    public Map<String, String> getFile(int index) {
        return files.get(index);
    }

    /**
     * Adds an entry, replacing the entry of the same file_name if there is one.
     */
    public void addFile(Map<String, String> fileInfo) {
        removeFile(fileInfo.get(FILE_NAME));
        files.add(new LinkedHashMap<String, String>(fileInfo));
    }

    public void addFile(String fileName, String size, String hash, String lastModified) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put(FILE_NAME, fileName);
        info.put(SIZE, size);
        info.put(HASH, hash);
        info.put(LAST_MODIFIED, lastModified);
        addFile(info);
    }

    /**
     * Removes the entry with the file_name of the given entry.
     */
    public void removeFile(Map<String, String> fileInfo) {
        removeFile(fileInfo.get(FILE_NAME));
    }

    /**
     * Removes the entry with the given file name, if any.
     */
    public void removeFile(String fileName) {
        for (int i = 0; i < files.size(); i++) {
            String name = files.get(i).get(FILE_NAME);
            if (name != null && name.equals(fileName)) {
                files.remove(i);
                break;
            }
        }
    }

    /**
     * Orders the entries by file name.
     */
    public void sort() {
        Collections.sort(files, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                String na = a.get(FILE_NAME);
                String nb = b.get(FILE_NAME);
                if (na == null) {
                    return nb == null ? 0 : -1;
                }
                return nb == null ? 1 : na.compareTo(nb);
            }
        });
    }
}
