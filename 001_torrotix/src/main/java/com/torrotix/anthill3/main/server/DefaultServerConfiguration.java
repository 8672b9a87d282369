/*
 * Sets the server's directory variables after the inherited defaults. Each path is read through
 * getDirectoryPath with a dotted key and a default built from anthill3/var.dir, or from
 * anthill3/root.dir for plugins. It is then stored under a slash-named variable and logged. For
 * example, a var.dir of "/srv/a3/var" gives an artifacts default of "/srv/a3/var/artifacts/".
 */
package com.torrotix.anthill3.main.server;

import com.torrotix.anthill3.main.DefaultConfiguration;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.VarServiceDefaultVariables;

import org.apache.log4j.Logger;

public class DefaultServerConfiguration 
extends DefaultConfiguration
implements VarServiceDefaultVariables {
    private static final Logger log = Logger.getLogger(DefaultServerConfiguration.class);
    
    /**
     * Variable names exposed as constants; the other directory variables are set by literal name
     * only.
     */
    public static final String CHANGELOG_DIR = "anthill3/changelog.dir";
    public static final String PLUGIN_DIR = "anthill3/plugin.dir";

    public DefaultServerConfiguration() {
        super();
    }

    public void setDefaultVariables(VarService service) {
        try {
            // The superclass defaults must be set first, because root.dir and var.dir are read
            // from the service right after.
            super.setDefaultVariables(service);
            
            String rootDir = service.getVarValue("anthill3/root.dir");
            String varDir = service.getVarValue("anthill3/var.dir");
            String artifactPath = 
                getDirectoryPath("anthill3.artifacts.dir", varDir + "/artifacts/");
            service.setVarValue("anthill3/artifact.repository.dir", artifactPath);
            log.info("anthill3/artifact.repository.dir = " + artifactPath);
            
            String codestationPath = 
                getDirectoryPath("anthill3.codestation.dir", varDir + "/codestation/");
            service.setVarValue("anthill3/codestation.repository.dir", codestationPath);
            log.info("anthill3/codestation.repository.dir = " + codestationPath);
            
            String publishedPath = 
                getDirectoryPath("anthill3.publish.dir", varDir + "/published/");
            service.setVarValue("anthill3/publish.dir", publishedPath);
            log.info("anthill3/publish.dir = " + publishedPath);
            
            String reportPath = 
                getDirectoryPath("anthill3.reports.dir", varDir + "/reports/");
            service.setVarValue("anthill3/reports.dir", reportPath);
            log.info("anthill3/reports.dir = " + reportPath);
            
            String mavenCachePath = 
                getDirectoryPath("anthill3.mavencache.dir", varDir + "/mavencache/");
            service.setVarValue("anthill3/mavencache.dir", mavenCachePath);
            log.info("anthill3/mavencache.dir = " + mavenCachePath);
            
            String changelogPath = 
                getDirectoryPath("anthill3.changelog.dir", varDir + "/changelog/");
            service.setVarValue(CHANGELOG_DIR, changelogPath);
            log.info(CHANGELOG_DIR + " = " + changelogPath);
            
            String pluginPath = 
                getDirectoryPath("anthill3.plugin.dir", rootDir + "/plugin/");
            service.setVarValue(PLUGIN_DIR, pluginPath);
            log.info(PLUGIN_DIR + "=" + pluginPath);
        }
        catch (Exception e) {
            // Any failure is logged as fatal and swallowed, so every variable after the failing
            // step is left unset and startup continues.
            log.fatal("Unable to configure default variables", e);
        }
    }

}
