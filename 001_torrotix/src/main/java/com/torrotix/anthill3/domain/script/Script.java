/*
 * Read-only view of a script's language name and its body text.
 */
package com.torrotix.anthill3.domain.script;

public interface Script {

    public String getLanguage();
    
    public String getBody();
    
}
