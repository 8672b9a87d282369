package com.torrotix.command.plugin;

/**
 * How the value of a plugin argument is used.
 */
public enum PluginArgumentType {
    /** The value is passed as it is. */
    VALUE,
    /** The value names a file; a relative one is taken in the plugin's directory. */
    FILE
}
