/*
 * Reads the installed server version, the minimum agent version and the available agent version
 * once, from an "installed.version" properties resource, while the eagerly created singleton is
 * built. The values are kept in final fields. If the resource is missing or fails to load, the
 * server and minimum agent versions stay null and the available agent version becomes "n/a".
 * isAgentVersionAcceptable checks an agent version against the stored minimum, with a bypass for
 * development builds.
 */
package com.torrotix.anthill3.main;

import com.torrotix.commons.util.IO;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Central location for all information regarding Anthill's current version, if possible.
 */
public class AnthillVersion {

    /*--------------------------------------------------------------------------------------------
     * Class Variables
     *-------------------------------------------------------------------------------------------*/

    /**
     * Constant reference to the logging facility
     */
    private static final Logger log = Logger.getLogger(AnthillVersion.class);

    /**
     * Singleton reference.
     */
    private static final AnthillVersion instance = new AnthillVersion();
    
    /*--------------------------------------------------------------------------------------------
     * Access methods
     *-------------------------------------------------------------------------------------------*/

    /**
     * @return singleton instance.
     */
    public static AnthillVersion getInstance() {
        // The instance is created during class initialization, so the properties file is read
        // before the first caller receives it.
        return instance;
    }
    
    /*--------------------------------------------------------------------------------------------
     * Instance Variables
     *-------------------------------------------------------------------------------------------*/

    /**
     * Known version.
     */
    private final String version;
    
    /**
     * Min acceptable agent revision
     */
    private final String minAgentVersion;
    
    /**
     * Available agent revision
     */
    private final String availableAgentVersion;

    /*--------------------------------------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * Constructor.
     */
    private AnthillVersion() {
        String version = null;
        String minAgentVersion = null;
        String availableAgentVersion = null;
        
        // Uses the context class loader of whichever thread first initializes this class. The
        // resource must be visible to that loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The resource name and the version key inside it are both "installed.version".
        InputStream in = loader.getResourceAsStream("installed.version");
        if (in == null) {
            log.error("Could not locate installed.version file in the classpath");
        }
        else {
            try {
                Properties properties = new Properties();
                properties.load(in);
                
                version = properties.getProperty("installed.version");
                minAgentVersion = properties.getProperty("agent.min.version");
                availableAgentVersion = properties.getProperty("agent.version");
            }
            catch (Exception e) {
                // A load failure is only logged. Because every getProperty call follows the load,
                // all three values stay null, and construction carries on so the singleton still
                // exists.
                log.error(e, e);
            }
            finally {
                // The stream is closed whether loading succeeded or not, without throwing from
                // here.
                IO.closeNoThrow(in);
            }
        }
        
        // Only the available agent version gets a default. Callers of getVersion and
        // getMinAgentVersion must handle null.
        if (availableAgentVersion == null) {
            availableAgentVersion = "n/a";
        }
        this.version = version;
        this.minAgentVersion = minAgentVersion;
        this.availableAgentVersion = availableAgentVersion;
    }

    /*--------------------------------------------------------------------------------------------
     * Access methods
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * @return installed server version
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * @return min acceptable revision of the agent
     * @see #isAgentVersionAcceptable(String)
     */
    public String getMinAgentVersion() {
        return minAgentVersion;
    }
    
    /**
     * @return available revision of the agent in the server's agent directory
     */
    public String getAvailableAgentVersion() {
        return availableAgentVersion;
    }
    
    /**
     * @return true if the give {@param agentVersion} is acceptable
     * @see #getMinAgentVersion() used to determine acceptability
     */
    public boolean isAgentVersionAcceptable(String agentVersion) {
        boolean result = false;
        
        // A null agent version is always rejected.
        if (agentVersion != null) {
            // If "dev" appears, in any case, in either the server version or the agent version,
            // the agent is accepted without a numeric check. For example, agent "DEV-build" passes
            // whatever the minimum is.
            if ((getVersion() != null && getVersion().toLowerCase().indexOf("dev") != -1)
                || agentVersion.toLowerCase().indexOf("dev") != -1) {
                result = true;
            }
            else {
                try {
                    // Both values must parse as plain integers. A minimum of "120" and an agent of
                    // "125" gives 125 >= 120, which is true. An agent of "1.2.5", or a null
                    // minimum, throws NumberFormatException and yields false.
                    int requiredVersionInt = Integer.parseInt(minAgentVersion);
                    int agentVersionInt = Integer.parseInt(agentVersion);
                    
                    result = agentVersionInt >= requiredVersionInt;
                }
                catch (NumberFormatException e) {
                    result = false;
                }
            }
        }
        
        return result;
    }
}
