/*
 * Routes reads and writes of variables by name prefix: sys/ names go to the JVM system properties,
 * env/ names are read from the environment and refuse writes, and every other name goes to the
 * VarScope maps inherited from the parent. The defaults object fills the maps at construction and
 * again on resetToDefaults, calling back into the overridden setVarValue. persist and restore move
 * only the kept variables and their case flags through two property files, whose directory is
 * itself read from a kept variable.
 */
package com.torrotix.devilfish.services.var;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The variables of this process. Names starting with "sys/" are the system properties and names
 * starting with "env/" the environment variables of the process; all others are kept here,
 * starting from the defaults. persist() saves the kept variables to variables.properties in the
 * anthill3/var.dir directory, and the names of those set as case insensitive to
 * variables-case-insensitive.properties beside it; restore() reads them back.
 */
public class VarService extends VarScope implements Service {

    private static final long serialVersionUID = 1L;

    public static final String SERVICE_NAME = "VarService";

    public static final String SYS_PREFIX = "sys/";

    public static final String ENV_PREFIX = "env/";

    public static final String VAR_DIR = "anthill3/var.dir";

    public static final String PERSIST_FILE = "variables.properties";

    public static final String CASE_INSENSITIVE_FILE = "variables-case-insensitive.properties";

    /**
     * @return the VarService of the ServiceRegistry, or null when none is registered
     */
    public static VarService getInstance() {
        return (VarService) ServiceRegistry.getInstance().getService(SERVICE_NAME);
    }

    /**
     * Being transient, this is null after deserialization, and setDefaults then sets nothing.
     */
    private final transient VarServiceDefaultVariables defaults;

    public VarService(VarServiceDefaultVariables defaults) {
        this.defaults = defaults;
        // The defaults call back into this object's overridden setVarValue, so a default named
        // sys/... sets a system property rather than a kept variable.
        setDefaults();
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public String getVarValue(String name) {
        // Prefixed names never reach the maps; a null name falls through to the parent, which
        // returns null.
        if (name != null && name.startsWith(SYS_PREFIX)) {
            return System.getProperty(name.substring(SYS_PREFIX.length()));
        }
        if (name != null && name.startsWith(ENV_PREFIX)) {
            return System.getenv(name.substring(ENV_PREFIX.length()));
        }
        return super.getVarValue(name);
    }

    @Override
    public synchronized void setVarValue(String name, String value, boolean caseSensitive) {
        // The name must not be null; for sys/ names System.setProperty also needs a non-null
        // value.
        if (name.startsWith(SYS_PREFIX)) {
            System.setProperty(name.substring(SYS_PREFIX.length()), value);
        }
        else if (name.startsWith(ENV_PREFIX)) {
            throw new UnsupportedOperationException("Environment variables can not be set: " + name);
        }
        else {
            super.setVarValue(name, value, caseSensitive);
        }
    }

    /**
     * Lists the kept variables, then the system properties and the environment variables.
     */
    @Override
    public Variable[] list() {
        Variable[] kept = super.list();
        Properties props = System.getProperties();
        Map<String, String> env = System.getenv();
        // An upper bound: stringPropertyNames skips properties whose key or value is not a String,
        // so fewer entries may be filled; with 3 kept, 10 properties of which 1 has a non-String
        // value, and 5 environment entries, 17 of 18 slots are used and the copy below trims the
        // rest.
        Variable[] result = new Variable[kept.length + props.size() + env.size()];
        int i = 0;
        for (Variable var : kept) {
            result[i++] = var;
        }
        for (String name : props.stringPropertyNames()) {
            result[i++] = new Variable(SYS_PREFIX + name, props.getProperty(name));
        }
        for (Map.Entry<String, String> entry : env.entrySet()) {
            result[i++] = new Variable(ENV_PREFIX + entry.getKey(), entry.getValue());
        }
        Variable[] trimmed = new Variable[i];
        System.arraycopy(result, 0, trimmed, 0, i);
        return trimmed;
    }

    /**
     * Drops every kept variable and sets the defaults again.
     */
    public synchronized void resetToDefaults() {
        // Only the kept maps are cleared; system properties set earlier through sys/ names stay
        // set.
        clear();
        setDefaults();
    }

    public synchronized void persist()
    throws IOException {
        Properties props = new Properties();
        Properties caseInsensitive = new Properties();
        // The parent's list holds only kept variables, so system and environment values are never
        // saved; null values are skipped because Properties rejects them.
        for (Variable var : super.list()) {
            if (var.getValue() != null) {
                props.setProperty(var.getName(), var.getValue());
                if (!isCaseSensitive(var.getName())) {
                    caseInsensitive.setProperty(var.getName(), "true");
                }
            }
        }
        File file = getPersistFile();
        // The result of mkdirs is not checked; if the directory is missing, the FileOutputStream
        // below throws.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, "Variables");
        }
        finally {
            out.close();
        }
        out = new FileOutputStream(new File(file.getParentFile(), CASE_INSENSITIVE_FILE));
        try {
            caseInsensitive.store(out, "Variables set as case insensitive");
        }
        finally {
            out.close();
        }
    }

    public synchronized void restore()
    throws IOException {
        File file = getPersistFile();
        // With no saved file nothing changes; with no case file every restored variable becomes
        // case sensitive.
        if (file.isFile()) {
            Properties props = new Properties();
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
            Properties caseInsensitive = new Properties();
            File caseInsensitiveFile = new File(file.getParentFile(), CASE_INSENSITIVE_FILE);
            if (caseInsensitiveFile.isFile()) {
                in = new FileInputStream(caseInsensitiveFile);
                try {
                    caseInsensitive.load(in);
                }
                finally {
                    in.close();
                }
            }
            for (String name : props.stringPropertyNames()) {
                // Saved values replace current ones of the same name, but variables not in the
                // file are kept.
                setVarValue(name, props.getProperty(name), !caseInsensitive.containsKey(name));
            }
        }
    }

    protected File getPersistFile()
    throws IOException {
        // VAR_DIR has no prefix, so it comes from the kept variables and must be set, for example
        // by the defaults, before persist or restore.
        String varDir = getVarValue(VAR_DIR);
        if (varDir == null) {
            throw new IOException(VAR_DIR + " is not set");
        }
        return new File(varDir, PERSIST_FILE);
    }

    private void setDefaults() {
        if (defaults != null) {
            defaults.setDefaultVariables(this);
        }
    }
}
