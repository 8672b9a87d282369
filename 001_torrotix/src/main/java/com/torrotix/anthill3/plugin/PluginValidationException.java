package com.torrotix.anthill3.plugin;

/**
 * Checked exception thrown when a plugin file fails validation, for example because one of its
 * files is missing from, or not signed in, the plugin signature file.
 */
public class PluginValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginValidationException(String message) {
        super(message);
    }
}
