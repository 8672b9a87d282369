/*
 * Accepts plugin zip files named as the plugin id, an underscore, then anything, for example
 * "a.b_3.zip" for id "a.b", but rejects "a.bc_3.zip" and "a.b_3.jar".
 */
package com.torrotix.anthill3.domain.plugin;

import java.io.File;
import java.io.FilenameFilter;

/**
 *	Used to find zips with a particular plugin ID prefix.
 */
public class PluginIdFileFilter
    implements FilenameFilter {
        final String pluginId;

        public PluginIdFileFilter( String pluginId ) {
            this.pluginId = pluginId;
        }

        @Override
        public boolean accept( File dir, String name ) {
            boolean isPluginIdMatch = name.startsWith( pluginId+"_" ) && name.endsWith(".zip");
            return isPluginIdMatch;
        }
    }
