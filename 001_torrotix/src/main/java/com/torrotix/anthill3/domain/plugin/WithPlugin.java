package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.Handle;

/**
 * Something that has an optional Plugin
 */
public interface WithPlugin {

    /**
     * Set the plugin
     * @param plugin The Plugin
     */
    public void setPlugin(Plugin plugin);

    /**
     * Get the plugin
     * @return the Plugin
     */
    public Plugin getPlugin();

    /**
     * Get the database handle for the plugin
     * @return the database handle for the plugin
     */
    public Handle getPluginHandle();
}
