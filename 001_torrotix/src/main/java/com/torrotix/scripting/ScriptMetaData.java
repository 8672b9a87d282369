package com.torrotix.scripting;

import java.io.Serializable;

/**
 * A script together with its name, the path it is reported under and the (BSF) language it is
 * written in.
 */
public class ScriptMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String scriptPath;
    private final String languageName;
    private final ScriptSource source;

    public ScriptMetaData(String name, String scriptPath, String languageName, ScriptSource source) {
        this.name = name;
        this.scriptPath = scriptPath;
        this.languageName = languageName;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getLanguageName() {
        return languageName;
    }

    /**
     * @return the text of the script
     * @throws ScriptException if the script has no source or its text cannot be read
     */
    public String getScriptContent()
    throws ScriptException {
        if (source == null) {
            throw new ScriptException("Script " + name + " has no source");
        }
        return source.getScriptContent();
    }
}
