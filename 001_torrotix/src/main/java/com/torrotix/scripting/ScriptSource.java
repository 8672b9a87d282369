package com.torrotix.scripting;

import java.io.Serializable;

/**
 * Where the text of a script comes from.
 */
public interface ScriptSource extends Serializable {
    /**
     * @return the text of the script
     * @throws ScriptException if the text cannot be read
     */
    public String getScriptContent()
    throws ScriptException;
}
