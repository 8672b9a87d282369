/*
 * Lists the four kinds of plugin: source, integration, property and server plugins.
 */
package com.torrotix.anthill3.domain.plugin;

public enum PluginType {
    SOURCE,
    INTEGRATION,
    PROPERTY,
    SERVER_PLUGIN
}
