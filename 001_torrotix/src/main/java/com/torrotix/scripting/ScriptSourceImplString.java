package com.torrotix.scripting;

/**
 * A script whose text is held in memory.
 */
public class ScriptSourceImplString implements ScriptSource {
    private static final long serialVersionUID = 1L;

    private final String content;

    public ScriptSourceImplString(String content) {
        this.content = content;
    }

    public String getScriptContent() {
        return content;
    }
}
