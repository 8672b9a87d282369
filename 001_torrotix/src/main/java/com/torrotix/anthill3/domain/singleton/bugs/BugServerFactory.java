package com.torrotix.anthill3.domain.singleton.bugs;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.Singleton;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;
import com.torrotix.anthill3.domain.singleton.bugs.accuwork.AccuWorkSettings;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServer;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuest;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServer;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServer;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServer;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServer;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServer;
import com.torrotix.anthill3.domain.singleton.bugs.versionone.VersionOneServer;

import java.util.HashMap;
import java.util.Map;

/**
 * BugServer Factory
 */
public class BugServerFactory extends SingletonFactory {
    /** Singleton instance of the factory. */
    private static BugServerFactory instance = null;
    
    /**
     * Maps each issue tracker name to its BugServer class. Every access synchronizes on the map
     * itself. A later registration under the same name replaces the earlier one.
     */
    private static final Map<String, Class<? extends BugServer>> bugServerMap;
    
    /**
     * @return a <code>BugServer</code> factory instance.
     */
    public synchronized static BugServerFactory getInstance() {
        // The constructor registers the built-in types, so before the first getInstance call the
        // map holds only types registered directly.
        if (instance == null) {
            instance = new BugServerFactory();
        }
        
        return instance;
    }
    
    /**
     * Registers a <code>BugServer</code> type under its issue tracker name.
     * @param bugServer <code>BugServer</code>
     */
    public static <T extends BugServer> void registerBugServer(T bugServer) {
        // The key comes from an instance's getIssueTrackerName, so an instance must be built just
        // to register its type.
        Class<? extends BugServer> klass = bugServer.getClass();
        String issueTrackerName = bugServer.getIssueTrackerName();
        
        synchronized(bugServerMap) {
            bugServerMap.put(issueTrackerName, klass);
        }
    }
    
    public static <T extends BugServer> void unregisterBugServer(T bugServer) {
        synchronized(bugServerMap) {
            // Removes by name only, so it drops whatever class is registered under that name, even
            // if it was registered from another type.
            bugServerMap.remove(bugServer.getIssueTrackerName());
        }
    }
    
    static {
        // Runs during class initialization, before any static method can reach the map.
        bugServerMap = new HashMap<String, Class<? extends BugServer>>();
    }
    
    /**
     * Private default Constructor. Must use static getInstance(). 
     */
    private BugServerFactory() {
        // Each instance is used only to read its class and name and is then discarded. If two
        // types ever share a name, the one registered later wins.
        registerBugServer(new TeamTrackServer());
        registerBugServer(new VersionOneServer());
        registerBugServer(new TfsServer());
        registerBugServer(new ClearQuest());
        registerBugServer(new QualityCenterServer());
        registerBugServer(new JiraServer());
        registerBugServer(new TrackerServer());
        registerBugServer(new RallyServer());
        registerBugServer(new BugzillaServer());
        registerBugServer(new AccuWorkSettings());
    }
    
    /**
     * Restore the BugServer instance with the given name.
     * 
     * @param name - identifying the BugServer instance
     * 
     * @return the BugServer instance, or null if no type is registered under the name
     * 
     * @throws PersistenceException
     */
    public BugServer restoreByName(String name) throws PersistenceException {
        Class<? extends BugServer> klass = null;
        
        synchronized (bugServerMap) {
            klass = bugServerMap.get(name);
        }

        // Returns null for an unknown or null-mapped name without touching the unit of work.
        return (klass != null ? klass.cast(super.restore(klass)) : null);
    }
    
    /**
     * <i>Do not use this method, must use #restoreByName(String).</i>
     * 
     * @see #restoreByName(String)
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public Singleton restore() throws PersistenceException {
        // Without a name there is no class to restore.
        throw new UnsupportedOperationException("Must use #restoreByName(String)");
    }
 
}
